// Stand-in for Capacitor's Logger: error() logs an error.
package com.getcapacitor;

import android.util.Log;

public final class Logger {
    private Logger() {}

    public static void error(String message, Throwable error) { Log.e("Capacitor", message, error); }
}
