// Stand-in for Cloud Firestore's AsyncQueue (an obfuscated library class): delayed steps on its
// worker thread.
package util;

public class WorkerQueue {
    /**
     * Never runs the step; returns null.
     */
    public Object enqueueAfterDelay(TimerKind timer, long delayMs, Runnable step) { return null; }

    public void verifyCurrentThread() {}
}
