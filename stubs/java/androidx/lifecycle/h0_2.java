// Stand-in for AndroidX Lifecycle's ProcessLifecycleOwner (obfuscated androidx.lifecycle.h0_2): a
// started and b resumed counters, c pause and d stop sent, f its registry.
package androidx.lifecycle;

public class h0_2 {
    /** Stand-in for Lifecycle's LifecycleRegistry: d() handles a lifecycle event. */
    public interface Registry {
        void d(m_2 event);
    }

    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public Registry f;
}
