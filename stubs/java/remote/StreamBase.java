// Stand-in for Cloud Firestore's AbstractStream (an obfuscated library class): its state, backoff,
// health-check timer and worker queue.
package remote;

import util.WorkerQueue;

public class StreamBase {
    /** Stand-in for Firestore's ExponentialBackoff. */
    public interface Backoff {
        void reset();
    }

    public static long healthCheckTimeoutMs;
    public StreamState state;
    public Backoff backoff;
    public Object healthCheck;
    public WorkerQueue workerQueue;
}
