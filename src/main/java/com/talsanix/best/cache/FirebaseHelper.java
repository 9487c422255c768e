/*
 * Static helpers around the Firebase Realtime Database. They cover writes that return at once,
 * flattening a snapshot into a key/value map, and pending-write inspection through
 * FirebaseDatabaseWrapper. Reads either go through RestDataFetcher or build a Query that is handed
 * to LoadDatabaseCacheTask. Query options come from a plain map whose recognised keys are
 * orderByChild, equalTo, startAt and endAt, and filter values are dispatched by runtime type in
 * the three apply helpers. The class keeps no state, and each wrapper-based call builds a fresh
 * FirebaseDatabaseWrapper.
 */
package com.talsanix.best.cache;

import com.talsanix.best.database.LoadDatabaseCacheTask;
import com.talsanix.best.core.database.FirebaseDatabaseWrapper;
import com.talsanix.best.core.database.RestDataFetcher;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.core.Repo;
import com.google.firebase.database.core.UserWriteRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseHelper {

    /**
     * Returns immediately; the completion callback only forwards to onWriteComplete, so the caller
     * gets no result or error back.
     */
    public static void setValue(DatabaseReference reference, Object object){
        reference.setValue(object, (e,d)->{
            onWriteComplete(reference, object, e,d);
        });
    }

    public static void updateChildren(DatabaseReference reference, Map<String, Object> object){
        reference.updateChildren(object, (e,d)->{
            onUpdateComplete(reference, object, e,d);
        });
    }

    /**
     * Flattens one level only, turning each existing direct child into key → getValue(), so a node
     * with children a=1 and b="x" yields {a=1, b=x}. It returns null for a null or missing
     * snapshot but an empty map for an existing node with no children.
     */
    public static Map<String, Object> toMap(DataSnapshot snapshot){
        if(snapshot != null && snapshot.exists()){
            Iterable<DataSnapshot> children = snapshot.getChildren();
            Map<String, Object> results = new HashMap<>();
            for(DataSnapshot item : children){
                if(item != null && item.exists()){
                    results.put(item.getKey(), item.getValue());
                }
            }
            return results;
        }
        return null;
    }

    public static Task<Void> awaitPendingWrites(FirebaseDatabase database) {
        return (new FirebaseDatabaseWrapper(database)).awaitPendingWrites();
    }

    public static List<UserWriteRecord> getPendingWrites(FirebaseDatabase database) {
        return (new FirebaseDatabaseWrapper(database)).getPendingWrites();
    }

    /**
     * Goes through getPendingWrites, so a new wrapper is built on every call; the result is true
     * when at least one write record is listed.
     */
    public static boolean hasPendingWrites(FirebaseDatabase database) {
        return !getPendingWrites(database).isEmpty();
    }

    public static void purgeWrites(FirebaseDatabase database) {
        (new FirebaseDatabaseWrapper(database)).purgeCache();
    }

    public static Repo getRepo(FirebaseDatabase database) {
        return (new FirebaseDatabaseWrapper(database)).getRepo();
    }

    /**
     * Query values with optional ordering and filter
     * Note: You can include orderByChild, and either equalTo or startAt/endAt
     */
    public static Task<Map<String, Object>> queryValues(DatabaseReference reference,
                                                        Map<String, Object> query,
                                                        boolean useREST){
        // The REST path receives the raw query map and skips all the local filter handling below.
        if(useREST){
            return (new RestDataFetcher(reference, query)).fetch();
        }
        Query q = reference;
        if(query != null){
            // Ordering is set before any filter so that the filters below act on that child's
            // values.
            if(query.containsKey("orderByChild")) {
                q = reference.orderByChild((String) query.get("orderByChild"));
            }
            // equalTo takes precedence over a range: when it is present, startAt and endAt are
            // ignored even if they are given.
            if(query.containsKey("equalTo")) {
                q = applyEqualTo(q, query.get("equalTo"));
            } else {
                if(query.containsKey("startAt")) {
                    q = applyStartAt(q, query.get("startAt"));
                }
                if(query.containsKey("endAt")) {
                    q = applyEndAt(q, query.get("endAt"));
                }
            }
        }
        // The built query is handed to LoadDatabaseCacheTask, whose Task carries the result to the
        // caller.
        LoadDatabaseCacheTask task = new LoadDatabaseCacheTask(q);
        return task.getTask();
    }

    /**
     * Numbers are widened to double, so an Integer 5 matches as 5.0; any other type, including
     * null, returns the query unchanged and the filter is dropped.
     */
    private static Query applyEqualTo(Query query, Object value){
        if(value instanceof Boolean){
            return query.equalTo((Boolean) value);
        }
        if(value instanceof String){
            return query.equalTo((String) value);
        }
        if(value instanceof Number){
            return query.equalTo(((Number) value).doubleValue());
        }
        return query;
    }

    /**
     * Uses the same type dispatch as applyEqualTo, here for the lower bound of the range.
     */
    private static Query applyStartAt(Query query, Object value){
        if(value instanceof Boolean){
            return query.startAt((Boolean) value);
        }
        if(value instanceof String){
            return query.startAt((String) value);
        }
        if(value instanceof Number){
            return query.startAt(((Number) value).doubleValue());
        }
        return query;
    }

    /**
     * Upper-bound counterpart of applyStartAt.
     */
    private static Query applyEndAt(Query query, Object value){
        if(value instanceof Boolean){
            return query.endAt((Boolean) value);
        }
        if(value instanceof String){
            return query.endAt((String) value);
        }
        if(value instanceof Number){
            return query.endAt(((Number) value).doubleValue());
        }
        return query;
    }

    /*
     * -------------------------------------- Listener  -------------------------------------------
     */

    private static void onWriteComplete(DatabaseReference ref, Object value, DatabaseError error, DatabaseReference committedChild) {
        // do nothing

    }

    private static void onUpdateComplete(DatabaseReference ref, Map values, DatabaseError error, DatabaseReference committedChild) {
        // do nothing

    }

}
