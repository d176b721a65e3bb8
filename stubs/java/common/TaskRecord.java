// Stand-in for Cloud Firestore's AsyncQueue.DelayedTask (an obfuscated library class): its queue,
// task and scheduled future.
package common;

public class TaskRecord {
    public Object queue;
    public Object task;
    public Object scheduledFuture;

    public void markDone() {}
}
