// Stand-in for a Cloud Firestore merged row consumer (an obfuscated library class).
package store;

public class RowConsumer {
    public RowConsumer(Boolean[] found, int kind) {}
}
