// Stand-in for Firebase Auth (a sign-in service): it holds the signed-in user; a run or test signs
// a user in with signIn, in place of the sign-in flows.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.concurrent.Executor;

public class FirebaseAuth {
    /**
     * The user is held only in memory and is lost with the process, where Firebase Auth keeps the
     * signed-in user across restarts.
     */
    private volatile FirebaseUser currentUser;
    /** The executor that runs its callbacks: the main thread. */
    public final Executor w = new Handler(Looper.getMainLooper())::post;

    public static FirebaseAuth getInstance() {
        return FirebaseApp.getInstance().get(FirebaseAuth.class, FirebaseAuth::new);
    }

    public FirebaseUser getCurrentUser() { return currentUser; }

    /** The signed-in state is held in memory here, so it is ready at once. */
    public Task<Void> authStateReady() { return Tasks.forResult(null); }

    /** Stand-in only: signs the given user in. */
    public void signIn(FirebaseUser user) { currentUser = user; }

    public void signOut() { currentUser = null; }
}
