package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Stand-in for Firebase Realtime Database (the service is not rebuilt): writes are kept in this process, in the order made, for a run or test to read back. */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    final List<Map.Entry<String, Object>> writes = Collections.synchronizedList(new ArrayList<Map.Entry<String, Object>>());

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Every (path, value) written so far, e.g. ("Feedback/-00000001", the feedback map). */
    public List<Map.Entry<String, Object>> getWrites() {
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }
}
