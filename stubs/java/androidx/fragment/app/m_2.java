// Stand-in for an AndroidX Fragment merged runnable (obfuscated androidx.fragment.app.m_2).
package androidx.fragment.app;

public class m_2 implements Runnable {
    public m_2(Object target, int kind) {}

    @Override
    public void run() {}
}
