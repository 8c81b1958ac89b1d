// Stand-in for the Firebase Realtime Database (not served by a registry here): told of a node's
// value at once and after each change under it.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
