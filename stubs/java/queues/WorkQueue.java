// Stand-in for an obfuscated library work queue (Cloud Firestore): enqueue() runs a step later.
package queues;

public interface WorkQueue {
    void enqueue(Runnable step);
}
