// Stand-in for AndroidX core's MathUtils.
package androidx.core.math;

public final class MathUtils {
    private MathUtils() {}

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
