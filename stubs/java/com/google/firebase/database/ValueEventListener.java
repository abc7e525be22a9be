// Stand-in for firebase-database (not served by the registry): value listener callbacks.
package com.google.firebase.database;

import androidx.annotation.NonNull;

/**
 * Receives the value at a location, on the main thread.
 */
public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
