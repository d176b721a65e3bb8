package app.common;

public abstract class Preconditions {
    /**
     * A failed check throws AssertionError, not IllegalArgumentException.
     */
    public static void checkArgument(boolean z, String str, Object... objArr) {
        if (!z) {
            fail(str, objArr);
            // Never reached, because fail always throws.
            throw null;
        }
    }

    public static void checkNotNull(Object obj, String str, Object... objArr) {
        if (obj != null) {
            return;
        }
        fail(str, objArr);
        throw null;
    }

    public static void fail(String str, Object... objArr) {
        throw new AssertionError("INTERNAL ASSERTION FAILED: ".concat(String.format(str, objArr)));
    }
}
