// Stand-in for Google DataTransport's SynchronizationGuard: runCriticalSection() runs a critical section.
package com.google.android.datatransport.runtime.synchronization;

public interface SynchronizationGuard {
    Object runCriticalSection(Runnable criticalSection);
}
