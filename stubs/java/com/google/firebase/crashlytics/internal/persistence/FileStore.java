// Stand-in for Firebase Crashlytics' FileStore: getSessionFile() is a session's file of that name.
package com.google.firebase.crashlytics.internal.persistence;

import java.io.File;

public class FileStore {
    private final File root;

    public FileStore(File root) { this.root = root; }

    public File getSessionFile(String sessionId, String name) {
        File folder = new File(root, String.valueOf(sessionId));
        folder.mkdirs();
        return new File(folder, name);
    }
}
