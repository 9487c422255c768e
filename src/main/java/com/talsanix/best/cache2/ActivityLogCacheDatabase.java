/*
 * Caches the signed-in user's activity log commands from a Firebase Realtime Database node at
 * basePath/userId. It holds them in two forms: an id map for lookup and a list ordered newest
 * first. replaceAll writes commands into both collections and to the database. load runs a
 * time-ordered query through CacheLoader, filters the result by project and event type, and
 * rebuilds both collections from it. A child event listener copies remote adds, changes and
 * removals into the same collections and forwards each one to the data listener; clear empties
 * everything, drops that listener and detaches from the node.
 */
package com.talsanix.best.cache2;

import android.content.Context;

import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.core.model.SyncCommand;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.cache.ChangeType;
import com.talsanix.best.cache.CompletionListener;
import com.talsanix.best.cache.DataChangeListener;
import com.talsanix.best.cache.FirebaseDatabaseHolder;
import com.talsanix.best.cache.FirebaseHelper;
import com.talsanix.best.database.CacheLoader;
import com.talsanix.best.core.logging.AppLog;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLogCacheDatabase extends ActivityLogCache {
    private DatabaseReference activityRef;
    private String basePath;
    private ChildEventListener childListener;
    private DataChangeListener listener;
    private Context context;
    /**
     * Id lookup and display order are kept side by side, and every write path here touches both,
     * so the two must be changed together.
     */
    public final Map<String, SyncCommand> itemsById = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so readers iterate a stable snapshot while other threads write; each write
     * copies the whole array.
     */
    public final List<SyncCommand> itemList = new CopyOnWriteArrayList<>();

    public ActivityLogCacheDatabase (Context context, String basePath) {
        this.context = context;
        this.basePath = basePath;

        childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("ActivityLogCacheDatabase onChildAdded : " + previousChildKey+ " , value : " + dataSnapshot.getValue());
                SyncCommand item = parseSnapshot(dataSnapshot);

                //add to cache
                itemsById.put(item.getId(), item);
                // A new remote child goes to the head of the list, matching the newest-first order
                // that load produces.
                itemList.add(0, item);

                if (listener != null) {
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.ADDED));
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("ActivityLogCacheDatabase onChildChanged : " + previousChildKey+ " , value : " + dataSnapshot.getValue());
                SyncCommand item = parseSnapshot(dataSnapshot);

                //add to cache
                itemsById.put(item.getId(), item);
                // The item is found with SyncCommand equals; when no equal entry is in the list,
                // only the map is updated.
                int index = itemList.indexOf(item);
                if (index >= 0) itemList.set(index, item);
                if (listener != null) {
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.UPDATED));
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                AppLog.logMessage("ActivityLogCacheDatabase onChildRemoved value : " + dataSnapshot.getValue());
                SyncCommand item = parseSnapshot(dataSnapshot);

                //remove from cache
                itemsById.remove(item.getId());
                // Removal from the list also relies on SyncCommand equals, because the parsed item
                // is a new object and not the cached one.
                itemList.remove(item);

                if (listener != null) {
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.REMOVED));
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                // Moves are only logged, so the list keeps its own order.
                AppLog.logMessage("ActivityLogCacheDatabase onChildMoved value : " + dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppLog.logMessage("ActivityLogCacheDatabase onChildCancelled error : " + databaseError.getDetails());
            }
        };
    }

    @Override
    public void replaceAll(List<SyncCommand> commands) {
        // Resolves the node before the first write; the same reference is then reused until clear
        // drops it.
        ensureReference();

        for (SyncCommand item : commands) {
            //add to cache
            String id = item.getId();
            itemsById.put(id, item);
            // Each command is put at the head, so a batch [a, b] ends up as [b, a, ...], with
            // later commands first. A command with a cached id replaces the old one.
            itemList.remove(item);
            itemList.add(0, item);

            //add to database
            FirebaseHelper.setValue(activityRef.child(id), item.toMap());
        }
    }

    @Override
    public void load(Date startTime, Date endTime, String projectId, int eventType, boolean useRest,
                     CompletionListener completion) {
        ensureReference();

        // query arguments, ordered by time
        Map<String, Object> queryArgs = new HashMap<>();
        queryArgs.put("orderByChild", "time");
        if (startTime != null) {
            queryArgs.put("startAt", startTime.getTime());
        }
        if (endTime != null) {
            queryArgs.put("endAt", endTime.getTime());
        }
        new CacheLoader(activityRef, queryArgs, useRest, 15000L).start()
                .addOnCompleteListener( task -> {

                    Map<String, Object> result = null;
                    // A failed task leaves result null, which becomes an empty map, so updateData
                    // empties the cache and completion is still called.
                    if (task.isSuccessful()) {
                        result = task.getResult();
                    }

                    AppLog.logMessage("loadAsync result " + result);

                    //now update cache
                    updateData(result == null? new HashMap<>() : result, projectId, eventType);

                    if (completion != null) {
                        completion.onCompleted();
                    }
                });
    }

    @Override
    public void clear() {
        itemsById.clear();
        itemList.clear();
        // Dropping the reference makes the next write or load rebuild the path from the current
        // user id.
        listener = null;
        if (activityRef != null) {
            activityRef.removeEventListener(childListener);
            activityRef = null;
        }
    }

    @Override
    public List<SyncCommand> getItems() {
        // Returns a copy, so callers can keep or change it without touching the cache.
        return new ArrayList<>(itemList);
    }

    /**
     * Synchronized so that two loads finishing together cannot interleave their clear and refill.
     * A negative eventType turns the type filter off.
     */
    private synchronized void updateData(Map<String, Object> map, String projectId, long eventType) {
        AppLog.logMessage("ActivityLogCacheDatabase updateData size : " + map.size());

        // Both collections are emptied before the refill, so items that fall outside the new
        // window or filters disappear.
        itemsById.clear();
        itemList.clear();

        List<SyncCommand> newList = new ArrayList<>();
        SyncCommand item;
        String id;

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            item = SyncCommand.fromMap(entry.getKey(), (Map<String, Object>) entry.getValue());

            // A null projectId accepts every project; otherwise only an exact match passes.
            // Example: an eventType of 2 keeps only commands whose type ordinal is 2.
            if (projectId != null && !projectId.equals(item.projectId)) {
                continue;
            }
            if (eventType >= 0 && item.getType().ordinal() != eventType) {
                continue;
            }

            id = item.getId();
            // Within one pass the first item seen for an id is kept and any later one is dropped.
            if (!itemsById.containsKey(id)) {
                itemsById.put(id, item);
                newList.add(item);
            }
        }

        // The items are sorted in a separate list and added with one addAll, so the copy-on-write
        // list copies its array once rather than once per item.
        Collections.sort(newList, new ActivityLogComparator());
        itemList.addAll(newList);
    }

    private static class ActivityLogComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareTimes((SyncCommand)o1, (SyncCommand)o2);
        }

        /**
         * Orders commands by time, descending. Example: times 5, 9 and 7 sort to 9, 7, 5. Equal
         * times return 0, and Collections.sort keeps those in their incoming order.
         */
        public int compareTimes(SyncCommand item1, SyncCommand item2){
            //sort from large to small
            if (item1.getTime() < item2.getTime()) {
                return 1;
            } else if (item1.getTime() > item2.getTime()) {
                return -1;
            }

            return 0;
        }
    }

    /**
     * The snapshot key and its value, cast to a field map, build the command; a value that is not
     * a map throws ClassCastException.
     */
    private static SyncCommand parseSnapshot(DataSnapshot dataSnapshot) {
        return SyncCommand.fromMap(dataSnapshot.getKey(), (Map<String, Object>) dataSnapshot.getValue());
    }

    /**
     * Builds the root/basePath/userId path once. It is synchronized so that two threads finding a
     * null reference do not each build one, and the user id is read only at that moment.
     */
    private synchronized void ensureReference() {
        if (activityRef == null) {
            activityRef = FirebaseDatabaseHolder.getInstance().getRootReference()
                    .child(basePath)
                    .child(AuthManager.getInstance().getUserId());
        }
    }
}
