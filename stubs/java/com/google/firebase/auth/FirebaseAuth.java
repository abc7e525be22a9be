// Stand-in for firebase-auth (not served by the registry): email/password accounts kept in memory.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Email/password accounts for the life of the process. Creating an account signs it in, as the
 * real service does. Task listeners run on the main thread.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // Failures come as plain IllegalArgumentException or IllegalStateException here, while
            // the real service fails its tasks with FirebaseAuthException subclasses such as
            // FirebaseAuthUserCollisionException.
            return Tasks.forException(new IllegalArgumentException("The email address is badly formatted."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new IllegalArgumentException("The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        String key = email.toLowerCase();
        if (users.containsKey(key)) {
            return Tasks.forException(new IllegalStateException("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
        users.put(key, user);
        passwords.put(key, password);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email == null ? null : email.toLowerCase();
        if (!users.containsKey(key)) {
            return Tasks.forException(new IllegalStateException("There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        if (!passwords.get(key).equals(password)) {
            return Tasks.forException(new IllegalArgumentException("The password is invalid or the user does not have a password."));
        }
        return signedIn(users.get(key));
    }

    private Task<AuthResult> signedIn(final FirebaseUser user) {
        currentUser = user;
        // The task is already complete when it is returned, whereas the real service's task
        // completes only after the server answers.
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }
}
