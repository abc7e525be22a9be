// Stand-in for firebase-database (not served by the registry): listener cancellation reason.
package com.google.firebase.database;

/**
 * Reason a listener was cancelled. The in-memory database has no rules and no network, so it never
 * cancels a listener and never makes one of these.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
