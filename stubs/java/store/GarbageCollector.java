// Stand-in for Cloud Firestore's LruGarbageCollector (an obfuscated library class): persistence runs
// its collection.
package store;

public class GarbageCollector {
    public SqlStore persistence;
}
