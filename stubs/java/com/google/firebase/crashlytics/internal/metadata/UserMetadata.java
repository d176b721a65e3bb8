// Stand-in for Firebase Crashlytics' UserMetadata: its session, metadata store and marked user id.
package com.google.firebase.crashlytics.internal.metadata;

import java.util.concurrent.atomic.AtomicMarkableReference;

public class UserMetadata {
    public final String sessionIdentifier;
    public final MetaDataStore metaDataStore;
    public final AtomicMarkableReference<String> userId = new AtomicMarkableReference<>(null, false);

    public UserMetadata(String sessionIdentifier, MetaDataStore metaDataStore) {
        this.sessionIdentifier = sessionIdentifier;
        this.metaDataStore = metaDataStore;
    }
}
