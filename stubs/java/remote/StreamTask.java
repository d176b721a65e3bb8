// Stand-in for a Cloud Firestore merged stream runnable (an obfuscated library class).
package remote;

public class StreamTask implements Runnable {
    public StreamTask(Object stream, int kind) {}

    @Override
    public void run() {}
}
