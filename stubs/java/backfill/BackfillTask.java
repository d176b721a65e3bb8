// Stand-in for Cloud Firestore's IndexBackfiller.Scheduler (an obfuscated library class): the
// backfiller and its worker queue.
package backfill;

public class BackfillTask {
    public Object backfill;
    public Object queue;
}
