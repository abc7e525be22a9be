// Stand-in for firebase-database (not served by the registry): a read of one location.
package com.google.firebase.database;

/**
 * A location, optionally narrowed by equalTo. Without an orderBy call, equalTo compares child
 * priorities, as in Firebase; this database stores no priorities, so only equalTo(null) keeps
 * children.
 */
public class Query {
    final FirebaseDatabase database;
    final String path;
    private final boolean filtered;
    private final String equalToValue;

    Query(FirebaseDatabase database, String path, boolean filtered, String equalToValue) {
        this.database = database;
        this.path = path;
        this.filtered = filtered;
        this.equalToValue = equalToValue;
    }

    public Query equalTo(String value) {
        return new Query(database, path, true, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    Object select(Object node) {
        return filtered && equalToValue != null ? null : node;
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}
