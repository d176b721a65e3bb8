// Stand-in for Firebase Auth's FirebaseUser: the signed-in user. Linking a phone credential checks
// its code with the phone verification stand-in and gives the user that phone number.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private volatile String phoneNumber;

    public FirebaseUser(String uid) { this.uid = uid; }

    public String getUid() { return uid; }

    public String getPhoneNumber() { return phoneNumber; }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        String phone = credential instanceof PhoneAuthCredential ? PhoneAuthProvider.verify((PhoneAuthCredential) credential) : null;
        // Any credential that is not phone-based fails here as an invalid code, where Firebase
        // Auth also links other providers' credentials.
        if (phone == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The verification code from SMS/TOTP is invalid."));
        }
        phoneNumber = phone;
        return Tasks.forResult(new AuthResult(this));
    }

    public Task<Void> reload() { return Tasks.forResult(null); }
}
