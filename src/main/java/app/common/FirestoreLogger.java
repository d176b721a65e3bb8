/*
 * Writes a tagged message to the Android log once LevelOrdinals gives the level an ordinal of at
 * least 1. Ordinal 1 logs a warning, ordinal 2 throws IllegalStateException, and any higher
 * ordinal returns without logging.
 */
package app.common;

import android.util.Log;

import logging.LevelOrdinals;
import util.IdFormatter;

public abstract class FirestoreLogger {
    public static void log(int level, String tag, String format, Object... args) {
        if (LevelOrdinals.ordinalOf(level) >= 1) {
            // String.format runs only when arguments are given, so a literal percent sign with no
            // arguments is logged unchanged.
            String message = IdFormatter.concat(IdFormatter.surround("(26.4.0) [", tag, "]: "), args.length > 0 ? String.format(format, args) : format);
            int ordinal = LevelOrdinals.ordinalOf(level);
            if (ordinal == 0) {
                Log.i("Firestore", message);
            } else {
                if (ordinal != 1) {
                    if (ordinal == 2) {
                        throw new IllegalStateException("Trying to log something on level NONE");
                    }
                    return;
                }
                Log.w("Firestore", message);
            }
        }
    }
}
