// Stand-in for firebase-auth (not served by the registry): an account of the in-memory store.
package com.google.firebase.auth;

/**
 * An account known to this process's FirebaseAuth.
 */
public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
