// Stand-in for Firebase Storage (a server that can't be had): it writes each uploaded file under a
// local folder that the setting firebase.storage.dir names (the temporary folder's
// firebase-storage by default), at the reference's path. Like the project's rules, a user may
// write only under driversPrivate/<own uid>/, and no user whose uid the setting
// firebase.storage.denied lists (comma-separated) may write; anything else fails with
// StorageException.ERROR_NOT_AUTHORIZED.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    public static FirebaseStorage getInstance() {
        return FirebaseApp.getInstance().get(FirebaseStorage.class, FirebaseStorage::new);
    }

    public StorageReference getReference() { return new StorageReference(this, ""); }

    /** The local folder that stands in for the bucket. */
    File root() {
        return new File(System.getProperty("firebase.storage.dir", new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath()));
    }

    boolean mayWrite(String uid, String path) {
        if (uid == null || !path.startsWith("driversPrivate/" + uid + "/")) return false;
        for (String denied : System.getProperty("firebase.storage.denied", "").split(",")) {
            if (denied.trim().equals(uid)) return false;
        }
        return true;
    }
}
