/*
 * Keeps a per-user mirror of task items in two concurrent maps, active and completed, split by the
 * is_completed child, and writes edits through to the Firebase Realtime Database node
 * basePath/userId. load fetches the active set and blocks while doing so, and setListener then
 * attaches the live child listener. loadCompleted fetches the completed set asynchronously and
 * attaches its own listener once that load lands, unless the query has been replaced meanwhile.
 * Each edit method changes the maps first, then writes or removes the remote child, and can batch
 * SyncCommand history entries for ActivityLogManager. Every live change schedules a widget refresh
 * and is forwarded to the single DataChangeListener, and clear detaches everything so the path is
 * rebuilt on next use.
 */
package com.talsanix.best.cache2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talsanix.best.appwidget.TodoAppWidgetProvider;
import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.cache.ActivityLogManager;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.cache.ChangeType;
import com.talsanix.best.cache.CompletionListener;
import com.talsanix.best.cache.DataChangeListener;
import com.talsanix.best.cache.FirebaseDatabaseHolder;
import com.talsanix.best.cache.FirebaseHelper;
import com.talsanix.best.database.LoadDatabaseCacheTask;
import com.talsanix.best.core.model.Item;
import com.talsanix.best.core.model.SyncCommand;
import com.talsanix.best.core.logging.AppLog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemCacheDatabase extends ListCache {

    /**
     * Active items keyed by id, as fetched or streamed by the is_completed == false query;
     * callbacks and edit methods both write it, and getItems copies its values.
     */
    public final Map<String, Item> itemsById = new ConcurrentHashMap<>();
    /**
     * Completed items keyed by id, filled by loadCompleted and completedListener; complete and
     * uncomplete move entries between this map and itemsById.
     */
    public final Map<String, Item> completedById = new ConcurrentHashMap<>();
    private ChildEventListener activeListener;
    private ChildEventListener completedListener;
    /**
     * Node basePath/userId resolved by ensureReference; it is null until first use and again after
     * clear.
     */
    private DatabaseReference itemsReference;
    private DatabaseReference pendingReference;
    /**
     * Current query for active items; load replaces it and setListener attaches activeListener to
     * it, so load must run before setListener.
     */
    private Query activeQuery;
    /**
     * Current query for completed items; onCompletedLoaded compares against it by identity to drop
     * the result of a load that clear or a newer loadCompleted has superseded.
     */
    private Query completedQuery;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Single receiver of change events; callbacks skip notifying while it is null, as after clear.
     */
    private DataChangeListener listener;
    private String basePath;

    private Context context;

    public ItemCacheDatabase(Context context, String basePath) {
        this.context = context;
        this.basePath = basePath;
        // Mirrors child events of the active query into itemsById, refreshes the widget and
        // forwards an ADDED, UPDATED or REMOVED change; moves and cancellations are only logged.
        activeListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("ItemCacheDatabase onChildAdded : " + previousChildKey + " , value : " + dataSnapshot.getValue());
                Item item = toItem(dataSnapshot);
                itemsById.put(item.getId(), item);
                TodoAppWidgetProvider.scheduleUpdate(context,true);
                if (null != listener)
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.ADDED));
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("ItemCacheDatabase onChildChanged : " + previousChildKey + " , value : " + dataSnapshot.getValue());
                Item item = toItem(dataSnapshot);
                itemsById.put(item.getId(), item);
                TodoAppWidgetProvider.scheduleUpdate(context,true);
                if (null != listener)
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.UPDATED));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                AppLog.logMessage("ItemCacheDatabase onChildRemoved value : " + dataSnapshot.getValue());
                // The removed snapshot still carries its key, so converting it yields the id to
                // drop. Under Firebase query rules, an item whose is_completed turns true leaves
                // this query and arrives here as a removal.
                Item item = toItem(dataSnapshot);
                itemsById.remove(item.getId());
                TodoAppWidgetProvider.scheduleUpdate(context,true);
                if (null != listener)
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.REMOVED));
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("ItemCacheDatabase onChildMoved value : " + dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppLog.logMessage("ItemCacheDatabase onChildCancelled error : " + databaseError.getDetails());

            }
        };

        // Same handling as activeListener but for completedById, with each change passed to
        // createChange with the extra user_completed_tasks argument.
        completedListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("ItemCacheDatabase onChildAdded : " + previousChildKey + " , value : " + dataSnapshot.getValue());
                Item item = toItem(dataSnapshot);
                completedById.put(item.getId(), item);
                TodoAppWidgetProvider.scheduleUpdate(context,true);
                if (null != listener)
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.ADDED, "user_completed_tasks"));
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("ItemCacheDatabase onChildChanged : " + previousChildKey + " , value : " + dataSnapshot.getValue());
                Item item = toItem(dataSnapshot);
                completedById.put(item.getId(), item);
                TodoAppWidgetProvider.scheduleUpdate(context,true);
                if (null != listener)
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.UPDATED, "user_completed_tasks"));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                AppLog.logMessage("ItemCacheDatabase onChildRemoved value : " + dataSnapshot.getValue());
                Item item = toItem(dataSnapshot);
                completedById.remove(item.getId());
                TodoAppWidgetProvider.scheduleUpdate(context,true);
                if (null != listener)
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.REMOVED, "user_completed_tasks"));
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("ItemCacheDatabase onChildMoved value : " + dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppLog.logMessage("ItemCacheDatabase onChildCancelled error : " + databaseError.getDetails());

            }
        };
    }

    @Override
    public void load(boolean useRest, boolean isFirst) {

        // Detaches the old query first; otherwise a repeated load would leave the previous
        // listener attached to a query no longer tracked.
        if (activeQuery != null) {
            activeQuery.removeEventListener(activeListener);
            activeQuery = null;
        }

        ensureReference();

        // The query is rebuilt, but no listener is attached here; setListener has to be called
        // after load for live updates to resume.
        activeQuery = itemsReference.orderByChild("is_completed").equalTo(false);

        // The same is_completed == false filter, expressed as a map and passed with useRest to
        // FirebaseHelper.queryValues.
        Map<String, Object> filter = new HashMap<>();
        filter.put("orderByChild", "is_completed");
        filter.put("equalTo", false);
        Map<String, Object> result;
        if (!isFirst) {
            try {
                // Tasks.await blocks the calling thread until the fetch finishes, so load has to
                // run off the main thread, where await is rejected.
                result = com.google.android.gms.tasks.Tasks.await(FirebaseHelper.queryValues(itemsReference, filter,useRest));
                AppLog.logMessage("ItemCacheDatabase load result " + result.size());

            } catch (Throwable t) {
                // Any failure is logged and the active cache is kept.
                AppLog.logMessage("ItemCacheDatabase load error : " + t.getMessage());
                t.printStackTrace();
                return;
            }
        } else {
            // On the first load nothing is fetched: the empty map makes replaceActive clear
            // itemsById, and the live listener fills it once attached.
            result=new HashMap<>();
        }

        // Replaces the whole active map, so items deleted remotely since the last load disappear;
        // the widget is refreshed only when at least one item came back.
        replaceActive(result);
        if(result.size()>0)
            TodoAppWidgetProvider.scheduleUpdate(context,true);
    }

    @Override
    public void delete(List<String> ids, boolean saveHistory) {
        deleteItems(ids, saveHistory);
    }

    @Override
    public void update(List<Item> items, boolean saveHistory) {
        ensureReference();
        List<SyncCommand> pending=new ArrayList<>();
        Calendar calendar=Calendar.getInstance();

        for (Item item : items) {
            String key = item.getId();
            // Remove followed by a conditional put keeps unknown ids out of itemsById: an item
            // that is not already active, such as one complete has just taken out, is written
            // remotely but not cached as active.
            Item existing=itemsById.remove(key);
            if(null!=existing)
                itemsById.put(key,item);
            // The write is issued for every item, whether it was cached or not.
            FirebaseHelper.setValue(itemsReference.child(key), item.toMap());

            // History is logged only for a title change on a known item; for example, Buy renamed
            // to Buy milk yields one UPDATE_TASK with old_title Buy and title Buy milk, and other
            // field changes log nothing.
            if(saveHistory && null!=existing && !existing.getTitle().equals(item.getTitle())){

                Map<String,Object> data=new HashMap<>();
                data.put("old_title",existing.getTitle());
                data.put("title",item.getTitle());

                // All entries of one call share the same timestamp and the zone's raw offset,
                // which excludes daylight saving.
                pending.add(new SyncCommand(item.getId(), SyncCommand.CommandType.UPDATE_TASK,item.getProjectId(),data,calendar.getTimeInMillis(),calendar.getTimeZone().getRawOffset()));
            }
        }
        // Logs are saved in one batch after the loop, and only when there is something to save.
        if(!pending.isEmpty())
            ActivityLogManager.getInstance().saveLogs(pending);

    }


    @Override
    public void loadCompleted(String projectId, final CompletionListener completionListener) {
        // Detaching the previous listener and nulling the field also marks any load still in
        // flight as stale.
        if (completedQuery != null) {
            completedQuery.removeEventListener(completedListener);
            completedQuery = null;
        }

        ensureReference();

        completedQuery = itemsReference.orderByChild("is_completed").equalTo(true);

        try {
            final Task<Map<String, Object>> task = new LoadDatabaseCacheTask(completedQuery).getTask();
            // The query is captured so the callback can tell whether it is still current when the
            // result arrives.
            final Query query = completedQuery;

                task.addOnSuccessListener(results -> onCompletedLoaded(task, query, completionListener, results));
        } catch (Throwable t) {

            // Failures while starting the task are only logged; the completion listener is not
            // called on this path.
            AppLog.logMessage("loadCompletedItemsAsync error " + t.getMessage());
        }
    }

    /**
     * Fills completedById only when the task succeeded and query is still the current one, but
     * always notifies completionListener before going live.
     */
    private void onCompletedLoaded(Task<Map<String, Object>> task, Query query, CompletionListener completionListener, Map<String, Object> results) {
        if (task.isSuccessful() && query == completedQuery) {
            replaceCompleted(task.getResult());

        }
        if (completionListener != null) {
            completionListener.onCompleted();
        }
        // Live updates for completed items start only after the initial load, unless clear or a
        // later fetch has replaced the query since
        if (query == completedQuery)
            completedQuery.addChildEventListener(completedListener);
    }

    @Override
    public void setListener(DataChangeListener dataChangeListener) {
        this.listener = dataChangeListener;
        // Attaching the listener makes Firebase report each existing active item through
        // onChildAdded, so the receiver gets an ADDED change for items already loaded.
        activeQuery.addChildEventListener(activeListener);

    }

    /**
     * The lock orders this method with replaceActive and ensureReference; listener callbacks write
     * the concurrent map without it. A null or empty result leaves completedById empty.
     */
    private synchronized void replaceCompleted(Map<String, Object> result) {
        completedById.clear();
        if (result == null || result.isEmpty())
            return;
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            Item item = Item.fromMap(entry.getKey(), (Map<String, Object>) entry.getValue());
            completedById.put(item.getId(), item);
        }
    }

    @Override
    public void clear() {
        itemsById.clear();
        completedById.clear();
        listener = null;

        if (activeQuery != null) {
            activeQuery.removeEventListener(activeListener);
            activeQuery = null;
        }

        if (completedQuery != null) {
            completedQuery.removeEventListener(completedListener);
            completedQuery = null;
        }

        // With the reference dropped, the next ensureReference builds the path from whatever user
        // id AuthManager returns at that time.
        itemsReference = null;
        pendingReference = null;
    }

    @Override
    public List<Item> getItems() {
        return new ArrayList<>(itemsById.values());
    }

    @Override
    public void remove(String projectId) {
        // Deletes only active items of the project, without history, so completed items of that
        // project stay. projectId must be non-null because equals is called on it.
        List<String> ids = new ArrayList<>();
        for (Item item : getItems()) {
            if (projectId.equals(item.getProjectId()))
                ids.add(item.getId());
        }
        delete(ids, false);
    }

    @Override
    public List<Item> getCompleted() {
        return new ArrayList<>(completedById.values());
    }

    @Override
    public void complete(List<String> ids, boolean saveHistory) {
        Calendar calendar=Calendar.getInstance();
        List<SyncCommand> pending=new ArrayList<>();

        List<Item> items=new ArrayList<>();

        // Ids that are not currently active are skipped, and so is a repeated id, because its
        // first pass removes it. For ids [a, a, z] with only a active, one item is written and at
        // most one COMPLETED_TASK is logged.
        for (String id : ids) {

            if (itemsById.containsKey(id)) {
                Item item = itemsById.remove(id);
                item.completed=true;
                completedById.put(id, item);
                items.add(item);

                if(saveHistory){


                    Map<String,Object> data=new HashMap<>();
                    data.put("title",item.getTitle());

                    pending.add(new SyncCommand(item.getId(), SyncCommand.CommandType.COMPLETED_TASK,item.getProjectId(),data,calendar.getTimeInMillis(),calendar.getTimeZone().getRawOffset()));
                }
            }
        }

        // update finds these ids missing from itemsById, so it only writes them remotely with
        // completed set; passing false keeps it from logging a title change.
        update(items,false);
        if(!pending.isEmpty()){
            ActivityLogManager.getInstance().saveLogs(pending);
        }

    }

    @Override
    public void uncomplete(List<String> ids, boolean saveHistory) {
        Calendar calendar=Calendar.getInstance();
        List<SyncCommand> pending=new ArrayList<>();

        List<Item> items=new ArrayList<>();
        for (String id : ids) {
            if (completedById.containsKey(id)) {
                // The item is put back in itemsById before update, so update's remove-then-put
                // keeps it active while writing completed as false.
                Item item = completedById.remove(id);
                item.completed=false;
                itemsById.put(id, item);
                items.add(item);

                if(saveHistory){


                    Map<String,Object> data=new HashMap<>();
                    data.put("title",item.getTitle());

                    pending.add(new SyncCommand(item.getId(), SyncCommand.CommandType.UNCOMPLETED_TASK,item.getProjectId(),data,calendar.getTimeInMillis(),calendar.getTimeZone().getRawOffset()));
                }
            }
        }

        update(items,false);

        if(!pending.isEmpty()){
            ActivityLogManager.getInstance().saveLogs(pending);
        }

    }



    /**
     * Unlike replaceCompleted, this has no null check; load always passes a map, which is empty on
     * a first load.
     */
    private synchronized void replaceActive(Map<String, Object> value) {
        itemsById.clear();

        for (Map.Entry<String, Object> entry : value.entrySet()) {
            Item item = Item.fromMap(entry.getKey(), (Map<String, Object>) entry.getValue());
            itemsById.put(item.getId(), item);
        }
    }

    private void deleteItems(List<String> ids, boolean saveHistory) {
        ensureReference();
        List<SyncCommand> deletes=new ArrayList<>();
        Calendar calendar=Calendar.getInstance();
        for (String id : ids) {
            // The remote child is removed for every id, even one that was not cached; history is
            // only possible for cached items because the title comes from the local copy.
            Item item= itemsById.remove(id);
            itemsReference.child(id).removeValue();
            if(saveHistory && null!=item){
                Map<String,Object> params=new HashMap<>();
                params.put("title",item.getTitle());

                deletes.add(new SyncCommand(item.getId(), SyncCommand.CommandType.DELETE_TASK,item.getProjectId(),params,calendar.getTimeInMillis(),calendar.getTimeZone().getRawOffset()));
            }
        }
        if(!deletes.isEmpty())
            ActivityLogManager.getInstance().saveLogs(deletes);
    }

    @Override
    public void add(List<Item> items, boolean saveHistory) {

        ensureReference();

        List<SyncCommand> pending=new ArrayList<>();

        Calendar calendar=Calendar.getInstance();

        for (Item item : items) {
            String key = item.getId();
            // Unlike update, add caches every item unconditionally; a repeated id overwrites the
            // earlier entry.
            itemsById.put(key, item);
            FirebaseHelper.setValue(itemsReference.child(key), item.toMap());
            if(saveHistory){
                Map<String,Object> data=new HashMap<>();
                data.put("title",item.getTitle());

                pending.add(new SyncCommand(item.getId(), SyncCommand.CommandType.ADD_TASK,item.getProjectId(),data,calendar.getTimeInMillis(),calendar.getTimeZone().getRawOffset()));
            }
        }

        if(!pending.isEmpty())
            ActivityLogManager.getInstance().saveLogs(pending);
    }


    /**
     * Uses the snapshot key as the id and casts the value to a map, so a child that is not an
     * object fails the cast.
     */
    private static Item toItem(DataSnapshot dataSnapshot) {
        return Item.fromMap(dataSnapshot.getKey(), (Map<String, Object>) dataSnapshot.getValue());
    }

    // Lazily resolves the node for this cache under the signed-in user
    private synchronized void ensureReference() {
        // The path is fixed at first use and is reset only by clear.
        if (itemsReference == null) {
            itemsReference = FirebaseDatabaseHolder.getInstance().getRootReference().child(basePath).child(AuthManager.getInstance().getUserId());
        }
    }
}
