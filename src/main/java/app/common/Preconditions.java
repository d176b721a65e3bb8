/*
 * Assertion helpers: checkArgument and checkNotNull return quietly when their condition holds and
 * otherwise call fail. fail always throws an AssertionError whose formatted message has a fixed
 * prefix.
 */
package app.common;

public abstract class Preconditions {
    public static void checkArgument(boolean condition, String format, Object... args) {
        if (!condition) {
            fail(format, args);
            throw null;
        }
    }

    public static void checkNotNull(Object reference, String format, Object... args) {
        if (reference != null) {
            return;
        }
        fail(format, args);
        throw null;
    }

    public static void fail(String format, Object... args) {
        throw new AssertionError("INTERNAL ASSERTION FAILED: ".concat(String.format(format, args)));
    }
}
