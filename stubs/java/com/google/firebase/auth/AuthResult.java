// Stand-in for firebase-auth (not served by the registry): result of a sign-in or sign-up.
package com.google.firebase.auth;

/**
 * Result of a successful create or sign-in: the account now signed in.
 */
public interface AuthResult {
    FirebaseUser getUser();
}
