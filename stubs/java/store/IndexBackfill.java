// Stand-in for Cloud Firestore's IndexBackfiller (an obfuscated library class): persistence runs its
// transactions; backfillDelayMs is the time between runs.
package store;

public class IndexBackfill {
    public static long backfillDelayMs;
    public SqlStore persistence;
}
