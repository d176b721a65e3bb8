// Stand-in for Firebase Auth's phone verification (a sign-in service): verifyPhoneNumber "sends"
// a random six-digit code, which a run or test reads back with sentCode, as the phone's owner
// reads the SMS; a PhoneAuthCredential is good when its code is the one sent for its verification id.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneAuthProvider {
    private static final Map<String, String[]> SENT = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {}

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }

    public static class ForceResendingToken {
        ForceResendingToken() {}
    }

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        // Entries are never removed, so a code never expires, unlike Firebase's codes.
        SENT.put(verificationId, new String[] {options.phoneNumber, code});
        // Only onCodeSent ever fires and timeoutSeconds goes unused, where Firebase may also
        // complete, fail or time out.
        options.executor.execute(() -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    /** Stand-in only: the last code sent to phoneNumber by SMS, or null. */
    public static String sentCode(String phoneNumber) {
        String code = null;
        for (String[] sent : SENT.values()) if (sent[0].equals(phoneNumber)) code = sent[1];
        return code;
    }

    /** The phone number that the credential proves, or null when its code is not the one sent. */
    static String verify(PhoneAuthCredential credential) {
        String[] sent = credential.verificationId == null ? null : SENT.get(credential.verificationId);
        return sent != null && sent[1].equals(credential.smsCode) ? sent[0] : null;
    }
}
