/*
 * Stand-in for the Firebase Realtime Database client, which no registry serves here. It reads the
 * whole database once from a local JSON document whose path the run names in the system property
 * "firebase.database.file"; with no such document the database is empty.
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FirebaseDatabase {
    public static final String FILE_PROPERTY = "firebase.database.file";

    private static FirebaseDatabase instance;

    private final JSONObject root;

    private FirebaseDatabase(JSONObject root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase(read(System.getProperty(FILE_PROPERTY)));
        }
        return instance;
    }

    private static JSONObject read(String path) {
        if (path == null || !Files.exists(Paths.get(path))) {
            return new JSONObject();
        }
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("Unreadable database document " + path, e);
        }
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(root, path);
    }
}
