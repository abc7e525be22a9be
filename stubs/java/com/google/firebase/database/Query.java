// Stand-in for firebase-database (not served by the registry): a read of one location.
package com.google.firebase.database;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A location, optionally narrowed by equalTo. After orderByChild, equalTo keeps the children whose
 * named child holds the value. Without an orderBy call, equalTo compares child priorities, as in
 * Firebase; this database stores no priorities, so only equalTo(null) keeps children.
 */
public class Query {
    final FirebaseDatabase database;
    final String path;
    private final boolean filtered;
    private final String equalToValue;
    private final String orderByChildKey;

    Query(FirebaseDatabase database, String path, boolean filtered, String equalToValue) {
        this(database, path, filtered, equalToValue, null);
    }

    private Query(FirebaseDatabase database, String path, boolean filtered, String equalToValue,
                  String orderByChildKey) {
        this.database = database;
        this.path = path;
        this.filtered = filtered;
        this.equalToValue = equalToValue;
        this.orderByChildKey = orderByChildKey;
    }

    public Query orderByChild(String childKey) {
        return new Query(database, path, filtered, equalToValue, childKey);
    }

    public Query equalTo(String value) {
        return new Query(database, path, true, value, orderByChildKey);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    Object select(Object node) {
        if (!filtered) {
            return node;
        }
        if (orderByChildKey == null || !(node instanceof Map)) {
            return equalToValue != null ? null : node;
        }
        Map<String, Object> kept = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            Object value = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get(orderByChildKey) : null;
            if (Objects.equals(value, equalToValue)) {
                kept.put((String) e.getKey(), e.getValue());
            }
        }
        return kept.isEmpty() ? null : kept;
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}
