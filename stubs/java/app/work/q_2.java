// Stand-in for AndroidX WorkManager's NetworkRequestConstraintController tag holder (obfuscated
// app.work.q_2): a is its log tag.
package app.work;

public final class q_2 {
    public static String a;

    private q_2() {}
}
