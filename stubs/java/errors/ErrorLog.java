// Stand-in for an obfuscated library error logger (errors.ErrorLog): it writes the error to the log.
package errors;

import android.util.Log;

public final class ErrorLog {
    private ErrorLog() {}

    public static void log(Throwable error) {
        Log.e("ErrorLog", "Unhandled error", error);
    }
}
