// Stand-in for AndroidX WorkManager's internal WorkDatabase (this WorkManager stand-in keeps its work in memory).
package androidx.work.impl;

public abstract class WorkDatabase {
}
