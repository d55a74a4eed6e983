/*
 * Stand-in for Firebase's DatabaseReference (see FirebaseDatabase): a path into the local JSON
 * document. A single-value read answers on the main thread, as the real client does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class DatabaseReference {
    private final JSONObject root;
    private final String path;

    DatabaseReference(JSONObject root, String path) {
        this.root = root;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(root, path + "/" + name);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Object node = root;
        for (String key : path.split("/")) {
            node = (node instanceof JSONObject && !key.isEmpty()) ? ((JSONObject) node).opt(key) : node;
        }
        final DataSnapshot snapshot = new DataSnapshot(node);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }
}
