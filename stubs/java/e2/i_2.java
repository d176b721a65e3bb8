// Stand-in for AndroidX WorkManager's Schedulers (obfuscated e2.i_2): b() hands the eligible work
// to the schedulers. The WorkManager stand-in runs work itself, so there is none to hand on.
package e2;

import androidx.work.impl.WorkDatabase;

import java.util.List;

import d2.b_2;

public final class i_2 {
    private i_2() {}

    public static void b(b_2 configuration, WorkDatabase database, List<?> schedulers) {}
}
