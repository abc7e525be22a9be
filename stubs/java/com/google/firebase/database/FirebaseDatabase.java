// Stand-in for firebase-database (not served by the registry): one in-memory tree per process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Holds the tree (nested sorted maps of strings, longs, doubles and booleans) and its value
 * listeners. A listener hears the current value when added and again whenever a write changes
 * it; callbacks are posted to the main looper.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private Object root;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized void set(String path, Object node) {
        root = put(root, segments(path), 0, node);
        for (Listener listener : listeners) {
            listener.deliverIfChanged();
        }
    }

    synchronized void listen(Query query, ValueEventListener callback, boolean once) {
        Listener listener = new Listener(query, callback);
        listener.deliverIfChanged();
        if (!once) {
            listeners.add(listener);
        }
    }

    synchronized void unlisten(ValueEventListener callback) {
        listeners.removeIf(listener -> listener.callback == callback);
    }

    private static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /**
     * Copy-on-write: maps along the path are replaced, never changed, so snapshots can share them.
     * Empty maps are dropped, as a node without children does not exist.
     */
    private static Object put(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) e.getKey(), e.getValue());
            }
        }
        Object child = put(copy.get(segments[index]), segments, index + 1, value);
        if (child == null) {
            copy.remove(segments[index]);
        } else {
            copy.put(segments[index], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private Object nodeAt(String path) {
        Object node = root;
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    private final class Listener {
        private final Query query;
        private final ValueEventListener callback;
        private boolean delivered;
        private Object last;

        Listener(Query query, ValueEventListener callback) {
            this.query = query;
            this.callback = callback;
        }

        void deliverIfChanged() {
            Object node = query.select(nodeAt(query.path));
            if (delivered && Objects.equals(last, node)) {
                return;
            }
            delivered = true;
            last = node;
            final DataSnapshot snapshot = new DataSnapshot(query.key(), node);
            mainHandler.post(() -> callback.onDataChange(snapshot));
        }
    }
}
