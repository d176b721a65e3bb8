// Stand-in for Play services' Preconditions (obfuscated s3.z_2): g = checkNotNull, f = checkNotEmpty.
package s3;

public final class z_2 {
    private z_2() {}

    public static <T> T g(T reference) {
        if (reference == null) throw new NullPointerException("null reference");
        return reference;
    }

    public static String f(String string, Object message) {
        if (string == null || string.isEmpty()) throw new IllegalArgumentException(String.valueOf(message));
        return string;
    }
}
