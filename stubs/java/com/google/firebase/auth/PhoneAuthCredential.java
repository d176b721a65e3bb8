// Stand-in for Firebase Auth's PhoneAuthCredential: a verification id with the SMS code typed for it.
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    final String verificationId;
    final String smsCode;

    /**
     * The last three arguments are dropped, where Firebase's credential keeps them.
     */
    public PhoneAuthCredential(String verificationId, String smsCode, String phoneNumber, String temporaryProof, boolean autoCreate) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() { return smsCode; }
}
