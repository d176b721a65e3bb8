// Stand-in for AndroidX WorkManager's Scheduler (obfuscated e2.g_2): a() cancels a work spec.
package e2;

public interface g_2 {
    void a(String workSpecId);
}
