// Stand-in for AndroidX Lifecycle's ProcessLifecycleOwner: the started and resumed counters,
// whether pause and stop were sent, and its registry.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public LifecycleRegistry registry;
}
