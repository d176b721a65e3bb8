// Stand-in for an AndroidX Fragment class (obfuscated androidx.fragment.app.l_2) whose a() a merged
// runnable (androidx.activity.n kind 3) calls.
package androidx.fragment.app;

public class l_2 {
    public void a(Object value) {}
}
