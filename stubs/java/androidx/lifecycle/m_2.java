// Stand-in for AndroidX Lifecycle's Lifecycle.Event (obfuscated androidx.lifecycle.m_2).
package androidx.lifecycle;

public enum m_2 {
    ON_PAUSE, ON_STOP
}
