// Stand-in for Firebase Realtime Database's core.persistence.PersistenceManager (not the real
// library): keeps the local copy and the pending user writes in its storage layer.
package com.google.firebase.database.core.persistence;

import com.google.firebase.database.DatabaseServer;
import com.google.firebase.database.core.UserWriteRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class PersistenceManager {

    private final PersistenceStorageEngine storageLayer = new PersistenceStorageEngine();

    /** The pending writes, oldest first. */
    public List<UserWriteRecord> loadUserWrites() {
        synchronized (DatabaseServer.class) {
            return new ArrayList<>(storageLayer.userWrites);
        }
    }

    public void saveUserWrite(UserWriteRecord write) {
        synchronized (DatabaseServer.class) {
            storageLayer.userWrites.add(write);
        }
    }

    public void removeUserWrite(long writeId) {
        synchronized (DatabaseServer.class) {
            storageLayer.userWrites.removeIf(write -> write.getWriteId() == writeId);
        }
    }

    public Object serverCache() {
        synchronized (DatabaseServer.class) {
            return storageLayer.serverCache;
        }
    }

    public void updateServerCache(Object tree) {
        synchronized (DatabaseServer.class) {
            storageLayer.serverCache = tree;
        }
    }

    /** Runs callable with the database locked and returns its result. */
    public <T> T runInTransaction(Callable<T> callable) {
        synchronized (DatabaseServer.class) {
            // Only holds the lock: the real manager runs the call in a storage transaction that
            // rolls back on failure, while here changes made before a throw stay.
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
