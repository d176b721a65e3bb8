// Stand-in for Play services' Preconditions (obfuscated as checks.Checks): argument checks.
package checks;

public final class Checks {
    private Checks() {}

    public static <T> T checkNotNull(T value, Object message) {
        if (value == null) throw new NullPointerException(String.valueOf(message));
        return value;
    }
}
