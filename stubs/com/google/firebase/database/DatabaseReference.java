package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.AbstractMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for a Firebase Realtime Database path (the service is not rebuilt): setValue keeps (path, value) in FirebaseDatabase's list; nothing goes over the network. */
public class DatabaseReference {
    private static final AtomicLong lastPushId = new AtomicLong();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public DatabaseReference push() {
        return child(String.format("-%08d", lastPushId.incrementAndGet()));
    }

    public Task<Void> setValue(Object value) {
        database.writes.add(new AbstractMap.SimpleImmutableEntry<>(path, value));
        return Tasks.forResult(null);
    }
}
