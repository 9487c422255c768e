// Stand-in for Firebase Realtime Database's DatabaseReference (not the real library): a location in
// the database; writes apply to the client's local copy at once and complete (on the main thread)
// once they reach the server.
package com.google.firebase.database;

import com.google.firebase.database.core.Path;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, Path path) {
        super(database, path, null, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.child(pathString));
    }

    /** Replaces the node with value (null removes it). */
    public void setValue(Object value, CompletionListener listener) {
        database.ensureRepo().write(path, DataSnapshot.toNode(value), null, completion(listener));
    }

    /** Sets each key (a relative path) to its value, leaving other children as they are. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<String, Object> merge = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            merge.put(entry.getKey(), DataSnapshot.toNode(entry.getValue()));
        }
        database.ensureRepo().write(path, null, merge, completion(listener));
    }

    /**
     * Returns nothing here, whereas Firebase's removeValue returns a Task.
     */
    public void removeValue() {
        database.ensureRepo().write(path, null, null, null);
    }

    private Runnable completion(CompletionListener listener) {
        // The listener is always given a null error because writes here never fail, whereas
        // Firebase passes a DatabaseError such as permission denied.
        return listener == null ? null : () -> listener.onComplete(null, this);
    }

    public Path getPath() {
        return path;
    }

    public FirebaseDatabase getDatabase() {
        return database;
    }

    public String getKey() {
        return path.getKey();
    }
}
