// Stand-in for a library holder that R8 merged under one name (Firestore's garbage collection
// scheduler, Crashlytics' key-data writer): three parts and a flag.
package store;

public class StateHolder {
    public Object primary;
    public Object secondary;
    public Object tertiary;
    public boolean flag;
}
