// Stand-in for AndroidX Activity's FullyDrawnReporter (obfuscated androidx.activity.t_2): b is its
// lock, c whether the activity has reported itself fully drawn.
package androidx.activity;

public class t_2 {
    public final Object b = new Object();
    public boolean c;
}
