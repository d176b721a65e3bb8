// Stand-in for AndroidX WorkManager's Logger: get() is the logger, debug() its debug line.
package androidx.work;

public class Logger {
    /**
     * Returns null here, unlike AndroidX, which returns the installed logger.
     */
    public static Logger get() { return null; }

    public void debug(String tag, String message) {}
}
