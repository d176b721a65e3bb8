package vision.text.internal;

public abstract class RecognizerConstants {
    /**
     * This is a compile-time constant, so reading it never runs the static block.
     */
    public static final int DEFAULT_FLAGS = 0;

    static {
        // Touches the class loader when the class is initialised.
        RecognizerConstants.class.getClassLoader();
    }
}
