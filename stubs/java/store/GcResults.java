// Stand-in for Cloud Firestore's LruGarbageCollector.Results (an obfuscated library class).
package store;

public class GcResults {
}
