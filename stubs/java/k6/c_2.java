// Stand-in for Firebase Crashlytics' UserMetadata (obfuscated k6.c_2): b is its metadata store,
// k the marked user id.
package k6;

import java.util.concurrent.atomic.AtomicMarkableReference;

public class c_2 {
    public final Object b;
    public final AtomicMarkableReference<String> k = new AtomicMarkableReference<>(null, false);

    public c_2(Object metadataStore) { this.b = metadataStore; }
}
