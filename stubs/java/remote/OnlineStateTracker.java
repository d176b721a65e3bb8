// Stand-in for Cloud Firestore's OnlineStateTracker (an obfuscated library class): its state, the
// connection timer, warnings.
package remote;

public class OnlineStateTracker {
    public int state;
    public Object timer;

    public void logWarning(String message) {}

    /**
     * Empty here: the state field is not updated.
     */
    public void setState(int state) {}
}
