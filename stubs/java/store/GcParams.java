// Stand-in for Cloud Firestore's LruGarbageCollector.Params (an obfuscated library class):
// regularDelayMs is the time between collections.
package store;

public class GcParams {
    public static long regularDelayMs;
}
