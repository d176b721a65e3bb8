// Stand-in for Firebase Auth's PhoneAuthOptions: what verifyPhoneNumber needs.
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.Executor;

public class PhoneAuthOptions {
    final FirebaseAuth auth;
    final long timeoutSeconds;
    final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;
    final Executor executor;
    final String phoneNumber;

    /**
     * activity and forceResendingToken are dropped, where Firebase uses them for reCAPTCHA and for
     * resending.
     */
    public PhoneAuthOptions(FirebaseAuth auth, long timeoutSeconds, PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks,
            Executor executor, String phoneNumber, Activity activity, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
        this.auth = auth;
        this.timeoutSeconds = timeoutSeconds;
        this.callbacks = callbacks;
        this.executor = executor;
        this.phoneNumber = phoneNumber;
    }
}
