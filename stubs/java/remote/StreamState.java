// Stand-in for Cloud Firestore's Stream.State (an obfuscated library class).
package remote;

public enum StreamState {
    Open
}
