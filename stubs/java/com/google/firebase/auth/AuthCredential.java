// Stand-in for Firebase Auth's AuthCredential: proof of an identity that a user can link.
package com.google.firebase.auth;

public abstract class AuthCredential {
}
