// Stand-in for AndroidX WorkManager's Scheduler: cancel() cancels a work spec.
package androidx.work.impl;

public interface Scheduler {
    void cancel(String workSpecId);
}
