// Stand-in for an AndroidX Activity class (obfuscated androidx.activity.s_2) whose static a() a
// merged runnable (androidx.activity.n kind 1) calls.
package androidx.activity;

public class s_2 {
    public static void a(s_2 target) {}
}
