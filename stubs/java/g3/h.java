// Stand-in for Google DataTransport's SynchronizationGuard (obfuscated g3.h): Q() runs a critical section.
package g3;

public interface h {
    Object Q(Runnable criticalSection);
}
