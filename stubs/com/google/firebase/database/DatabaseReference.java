// Stand-in for the Firebase Realtime Database (not served by a registry here): a path in the
// in-memory tree of its FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    static String normalize(String path) {
        StringBuilder normalized = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                normalized.append(normalized.length() == 0 ? "" : "/").append(part);
            }
        }
        return normalized.toString();
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, normalize(path + "/" + pathString));
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        Map<ValueEventListener, DatabaseReference> toNotify = new HashMap<>();
        synchronized (database) {
            String[] parts = path.split("/");
            Map<String, Object> node = database.root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    next = new HashMap<String, Object>();
                    node.put(parts[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (value == null) {
                node.remove(parts[parts.length - 1]);
            } else {
                node.put(parts[parts.length - 1], value);
            }
            for (Map.Entry<String, List<ValueEventListener>> entry : database.listeners.entrySet()) {
                String watched = entry.getKey();
                if (watched.equals(path) || path.startsWith(watched + "/") || watched.startsWith(path + "/")) {
                    for (ValueEventListener listener : entry.getValue()) {
                        toNotify.put(listener, new DatabaseReference(database, watched));
                    }
                }
            }
        }
        for (Map.Entry<ValueEventListener, DatabaseReference> entry : toNotify.entrySet()) {
            entry.getKey().onDataChange(entry.getValue().snapshot());
        }
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (database) {
            List<ValueEventListener> list = database.listeners.get(path);
            if (list == null) {
                list = new ArrayList<>();
                database.listeners.put(path, list);
            }
            list.add(listener);
        }
        // The first snapshot arrives here synchronously, before this method returns; Firebase
        // delivers it later on the main thread.
        listener.onDataChange(snapshot());
        return listener;
    }

    @SuppressWarnings("unchecked")
    private DataSnapshot snapshot() {
        synchronized (database) {
            Object node = database.root;
            for (String part : path.split("/")) {
                node = node instanceof Map ? ((Map<String, Object>) node).get(part) : null;
            }
            return new DataSnapshot(node);
        }
    }
}
