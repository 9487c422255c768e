// Stand-in for Firebase Realtime Database's persistence storage engine (not the real library): the
// client's local copy, i.e. the last tree it had from the server and its pending user writes.
package com.google.firebase.database.core.persistence;

import com.google.firebase.database.core.UserWriteRecord;

import java.util.ArrayList;
import java.util.List;

public class PersistenceStorageEngine {

    Object serverCache;
    final List<UserWriteRecord> userWrites = new ArrayList<>();

    /** Drops the local copy and the pending writes. */
    public void purgeCache() {
        serverCache = null;
        userWrites.clear();
    }
}
