// Stand-in for AndroidX WorkManager's ExistingPeriodicWorkPolicy.
package androidx.work;

public enum ExistingPeriodicWorkPolicy { KEEP, REPLACE }
