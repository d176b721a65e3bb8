// Stand-in for Cloud Firestore's AsyncQueue.TimerId (an obfuscated library class).
package util;

public enum TimerKind {
    INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT
}
