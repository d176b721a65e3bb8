// Stand-in for AndroidX WorkManager's Schedulers: schedule() hands the eligible work to the
// schedulers. The WorkManager stand-in runs work itself, so there is none to hand on.
package androidx.work.impl;

import androidx.work.Configuration;

import java.util.List;

public final class Schedulers {
    private Schedulers() {}

    public static void schedule(Configuration configuration, WorkDatabase database, List<?> schedulers) {}
}
