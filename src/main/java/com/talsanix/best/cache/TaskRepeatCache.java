/*
 * Keeps the signed-in user's recurring tasks in memory, mirrored from the node
 * user_task_repeats/<userId>. Writes update the map and push each item to its child path, and load
 * replaces the map with a one-shot read. setListener attaches a child listener that keeps the map
 * in sync, schedules a widget refresh and forwards each change. load detaches that listener, so
 * setListener must be called again afterwards to keep receiving live changes.
 */
package com.talsanix.best.cache;

import android.content.Context;

import com.talsanix.best.appwidget.TodoAppWidgetProvider;
import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.model.RecurringTask;
import com.talsanix.best.core.logging.AppLog;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskRepeatCache {
    private static volatile TaskRepeatCache instance;

    public static synchronized TaskRepeatCache getInstance() {
        if (instance == null) {
            instance = new TaskRepeatCache(GIDApplication.instance);
        }
        return instance;
    }

    /**
     * Keyed by task id and written both by the child listener callbacks and by the public write
     * methods; the concurrent map lets those writers run on different threads.
     */
    public final Map<String, RecurringTask> entries = new ConcurrentHashMap<>();
    private String path;
    private Context context;
    private DatabaseReference reference;
    private ChildEventListener childListener;
    /**
     * Read only inside the callbacks; when it is null, changes still update the map and the widget
     * but are not forwarded.
     */
    private DataChangeListener listener;

    private TaskRepeatCache(Context context) {
        this.context = context;
        this.path = "user_task_repeats";

        childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("TaskRepeatingCache onChildAdded : " + previousChildKey + " , value : " + dataSnapshot.getValue());
                // The snapshot's key and map value are parsed into a RecurringTask whose id keys
                // the map; a value that is not a map fails the cast.
                RecurringTask item = parseSnapshot(dataSnapshot);
                entries.put(item.getId(), item);
                TodoAppWidgetProvider.scheduleUpdate(context, true);
                if(listener != null) {
                    List<Map<String, Object>> data = CacheManager.createChange(dataSnapshot, ChangeType.ADDED);
                    listener.onDataChanged(data);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("TaskRepeatingCache onChildChanged : " + previousChildKey + " , value : " + dataSnapshot.getValue());
                RecurringTask item = parseSnapshot(dataSnapshot);
                entries.put(item.getId(), item);
                TodoAppWidgetProvider.scheduleUpdate(context, true);
                if(listener != null) {
                    List<Map<String, Object>> data = CacheManager.createChange(dataSnapshot, ChangeType.UPDATED);
                    listener.onDataChanged(data);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                AppLog.logMessage("TaskRepeatingCache onChildRemoved value : " + dataSnapshot.getValue());
                // The removed snapshot still carries the old value, which is parsed only to
                // recover the id to drop.
                RecurringTask item = parseSnapshot(dataSnapshot);
                entries.remove(item.getId());
                TodoAppWidgetProvider.scheduleUpdate(context, true);
                if(listener != null) {
                    List<Map<String, Object>> data = CacheManager.createChange(dataSnapshot, ChangeType.REMOVED);
                    listener.onDataChanged(data);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("TaskRepeatingCache onChildMoved value : " + dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppLog.logMessage("TaskRepeatingCache onChildCancelled error : " + databaseError.getDetails());
            }
        };
    }

    public void putAll(List<RecurringTask> dataList) {
        ensureReference();
        // Each item updates memory first and then writes its map to <path>/<userId>/<id>; setValue
        // replaces the whole child, so fields absent from toMap are removed remotely.
        for(RecurringTask data : dataList) {
            String taskId = data.getId();
            this.entries.put(taskId, data);
            FirebaseHelper.setValue(reference.child(taskId), data.toMap());
        }
    }

    public void removeAll(List<String> dataIdList) {
        removeKeys(dataIdList);
    }

    public void updateAll(List<RecurringTask> dataList) {
        ensureReference();
        for(RecurringTask data : dataList) {
            String taskId = data.getId();
            // Remove-then-put keeps only ids that were already cached; an unknown id is still
            // written remotely but stays out of memory until a listener event adds it.
            RecurringTask oldData = entries.remove(taskId);
            if (oldData != null) {
                this.entries.put(taskId, data);
            }
            FirebaseHelper.setValue(reference.child(taskId), data.toMap());
        }
    }

    public void load(boolean useRest, boolean skipLoad) {
        // Dropping the old reference lets ensureReference rebuild it with the current user id, so
        // after a user switch the read targets that user's node.
        if(reference != null){
            reference.removeEventListener(childListener);
            reference = null;
        }

        ensureReference();

        Map<String, Object> data;
        if(!skipLoad) {
            try {
                Task<Map<String, Object>> task = FirebaseHelper.queryValues(reference, null, useRest);
                // Tasks.await blocks the calling thread until the read completes or fails.
                data = Tasks.await(task);
                AppLog.logMessage("TaskRepeatingCache load result " + data.size());
            } catch (Throwable th) {
                AppLog.logMessage("TaskRepeatingCache load error : " + th.getMessage());
                th.printStackTrace();
                // A failed read keeps the cached entries.
                return;
            }
        } else {
            // Skipping the read still runs restoreFrom with an empty map, which empties the cache.
            data = new HashMap<>();
        }

        restoreFrom(data);
        // The widget is refreshed only when something was loaded; an empty result clears memory
        // without a refresh.
        if (data.size() > 0) {
            TodoAppWidgetProvider.scheduleUpdate(context, true);
        }

    }

    public void setListener(DataChangeListener listener) {
        ensureReference();
        this.listener = listener;
        // Each call replaces the target listener and attaches the shared child listener to the
        // current reference; Firebase then delivers existing children as onChildAdded events.
        reference.addChildEventListener(childListener);
    }

    public List<RecurringTask> getAll() {
        return new ArrayList<>(entries.values());
    }

    public void put(RecurringTask data) {
        putAll(Arrays.asList(data));
    }

    public void remove(String dataId) {
        removeAll(Arrays.asList(dataId));
    }

    public void update(RecurringTask data) {
        updateAll(Arrays.asList(data));
    }

    /**
     * Replaces the in-memory entries with the loaded data
     */
    private synchronized void restoreFrom(Map<String, Object> data) {
        // Entries are cleared first, so keys missing from the loaded data disappear; each value
        // must be a map or the cast throws.
        entries.clear();
        for(Map.Entry<String, Object> entry : data.entrySet()) {
            RecurringTask item = RecurringTask.fromMapWithId(entry.getKey(), (Map<String, Object>) entry.getValue());
            entries.put(item.getId(), item);
        }
    }

    private void removeKeys(List<String> dataIds) {
        ensureReference();
        for(String dataId : dataIds) {
            entries.remove(dataId);
            // removeValue gets no completion callback; the local entry is gone even if the remote
            // delete later fails.
            DatabaseReference child = reference.child(dataId);
            child.removeValue();
        }
    }

    private static RecurringTask parseSnapshot(DataSnapshot snapshot){
        return RecurringTask.fromMapWithId(snapshot.getKey(), (Map<String, Object>) snapshot.getValue());
    }

    private synchronized void ensureReference() {
        // The user id is read only when the reference is first built; load resets it so that a
        // later call picks up the current user.
        if (reference == null) {
            reference = FirebaseDatabaseHolder.getInstance()
                .getRootReference()
                .child(this.path)
                .child(AuthManager.getInstance().getUserId());
        }
    }


}
