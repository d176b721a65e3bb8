// Stand-in for Firebase Installations: this installation's id, made once.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstallations {
    /**
     * The id is new in each process, where Firebase Installations keeps it across launches.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);

    public static FirebaseInstallations getInstance() { return FirebaseApp.getInstance().get(FirebaseInstallations.class, FirebaseInstallations::new); }

    public Task<String> getId() { return Tasks.forResult(id); }
}
