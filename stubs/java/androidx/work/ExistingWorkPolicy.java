// Stand-in for AndroidX WorkManager's ExistingWorkPolicy: what enqueueing under a used unique name does.
package androidx.work;

/**
 * AndroidX's APPEND and APPEND_OR_REPLACE are absent here.
 */
public enum ExistingWorkPolicy { REPLACE, KEEP }
