// Stand-in for Firebase's FirebaseTooManyRequestsException: requests were throttled.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) { super(message); }
}
