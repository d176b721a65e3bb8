// Stand-in for AndroidX Activity's FullyDrawnReporter: its lock, and whether the activity has
// reported itself fully drawn.
package androidx.activity;

public class FullyDrawnReporter {
    public final Object lock = new Object();
    public boolean reportedFullyDrawn;
}
