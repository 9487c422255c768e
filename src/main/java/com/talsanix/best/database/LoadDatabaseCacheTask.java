/*
 * Wraps a single-value read of a Firebase query as a TaskCompletionSource. The constructor
 * registers this object as a one-shot listener. The callbacks then settle the task with the
 * snapshot as a map, with an empty map, or with the database error as an exception.
 */
package com.talsanix.best.database;

import com.talsanix.best.cache.FirebaseHelper;
import com.talsanix.best.core.logging.AppLog;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class LoadDatabaseCacheTask extends TaskCompletionSource<Map<String, Object>> implements ValueEventListener {
    private String path;

    public LoadDatabaseCacheTask(Query q) {
        this.path = q.getRef().getPath().toString();
        AppLog.logMessage("LoadDatabaseCacheTask query : " + path);
        q.addListenerForSingleValueEvent(this);
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // A null or non-existent snapshot yields an empty HashMap rather than null, so callers of
        // the task can read the result without a null check.
        if (snapshot != null && snapshot.exists()) {
            AppLog.logMessage("LoadDatabaseCacheTask onDataChange single " + snapshot.getChildrenCount() + " , " + path);
            setResult(FirebaseHelper.toMap(snapshot));
        } else {
            AppLog.logMessage("LoadDatabaseCacheTask onDataChange empty " + path);
            setResult(new HashMap<>());
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
        AppLog.logMessage("LoadDatabaseCacheTask onCancelled single " + error);
        setException(error.toException());
    }
}
