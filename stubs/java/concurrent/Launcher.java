// Stand-in for kotlinx-coroutines' launch with default arguments (an obfuscated library helper).
package concurrent;

public final class Launcher {
    private Launcher() {}

    /**
     * Starts nothing and returns null instead of a Job.
     */
    public static Object launch(Object scope, Object context, Object start, Object block, int defaults) { return null; }
}
