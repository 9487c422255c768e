/*
 * Caches the signed-in user's filters from a Firebase Realtime Database node at basePath/userId in
 * an id map, which is seeded with the built-in default filters whenever a load completes. add,
 * update and remove write through to both the map and the database. load either blocks to fetch
 * every stored filter or, on a fresh install, keeps only the defaults. setListener attaches a
 * child event listener that copies remote changes into the map, schedules a home screen widget
 * refresh and forwards each change. load detaches that listener and resets the reference, so
 * setListener must run again afterwards to keep receiving remote changes; clear does the same and
 * also drops the data listener.
 */
package com.talsanix.best.cache2;

import android.content.Context;

import com.talsanix.best.appwidget.TodoAppWidgetProvider;
import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.core.model.Filter;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.cache.ChangeType;
import com.talsanix.best.cache.DataChangeListener;
import com.talsanix.best.cache.FirebaseDatabaseHolder;
import com.talsanix.best.cache.FirebaseHelper;
import com.talsanix.best.core.logging.AppLog;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FilterCacheDatabase extends FilterCache {
    private DatabaseReference dbRef;
    private String basePath;
    private ChildEventListener childListener;
    private DataChangeListener listener;
    private Context context;
    /**
     * This map is the only store for filters; getItems copies its values, so their order is not
     * defined.
     */
    public final Map<String, Filter> filtersById = new ConcurrentHashMap<>();


    public FilterCacheDatabase(Context context, String basePath) {
        this.context = context;
        this.basePath = basePath;

        // Every remote add, change or removal also schedules a widget refresh, so the home screen
        // follows remote edits.
        childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("FilterCacheDatabase onChildAdded : " + previousChildKey+ " , value : " + dataSnapshot.getValue());
                Filter filter = parseSnapshot(dataSnapshot);
                filtersById.put(filter.getId(), filter);
                //refresh the home screen widget
                TodoAppWidgetProvider.scheduleUpdate(context, true);

                if (listener != null) {
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.ADDED));
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("FilterCacheDatabase onChildChanged : " + previousChildKey+ " , value : " + dataSnapshot.getValue());
                Filter filter = parseSnapshot(dataSnapshot);
                filtersById.put(filter.getId(), filter);
                TodoAppWidgetProvider.scheduleUpdate(context, true);
                if (listener != null) {
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.UPDATED));
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                AppLog.logMessage("FilterCacheDatabase onChildRemoved value : " + dataSnapshot.getValue());
                Filter filter = parseSnapshot(dataSnapshot);
                filtersById.remove(filter.getId());
                TodoAppWidgetProvider.scheduleUpdate(context, true);

                if (listener != null) {
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.REMOVED));
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("FilterCacheDatabase onChildMoved value : " + dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppLog.logMessage("FilterCacheDatabase onChildCancelled error : " + databaseError.getDetails());
            }
        };
    }

    /**
     * A filter with an id already in the map replaces the cached one, and its child node is
     * overwritten with the same fields.
     */
    public void add(List<Filter> filters) {
        ensureReference();

        for (Filter filter : filters) {
            //add to cache
            String id = filter.getId();
            filtersById.put(id, filter);

            FirebaseHelper.setValue(dbRef.child(id), filter.toMap());
        }
    }

    public void remove(List<String> filterIds) {
        removeItems(filterIds);
    }

    public void update(List<Filter> filters) {
        ensureReference();
        String id;
        for (Filter filter : filters) {
            //update cache
            id = filter.getId();
            // Only filters already in the map are replaced; an unknown id is written to the
            // database but not to the map. Example: updating an id that was never loaded leaves it
            // out of getItems until a child event or a load brings it in.
            Filter older = filtersById.remove(id);
            if (older != null) {
                filtersById.put(id, filter);
            }

            //update database
            FirebaseHelper.setValue(dbRef.child(id), filter.toMap());
        }
    }

    public void load(boolean useRest, boolean freshInstall) {
        // Detaching and dropping the reference makes ensureReference rebuild the path from the
        // current user id. The child listener stays detached until setListener runs again.
        if (dbRef != null) {
            dbRef.removeEventListener(childListener);
            dbRef = null;
        }
        ensureReference();

        Map<String, Object> result = null;
        // On a fresh install nothing is fetched; the empty map leaves only the defaults and
        // triggers no widget refresh.
        if (!freshInstall) {
            try {
                // Tasks.await blocks the calling thread and throws if it is called on the main
                // thread. Any throwable keeps the cached filters.
                result = Tasks.await(
                        FirebaseHelper.queryValues(dbRef, null, useRest));

                AppLog.logMessage("FilterCacheDatabase load result " + result.size());
            } catch (Throwable e) {
                AppLog.logMessage("FilterCacheDatabase load error : " + e.getMessage());
                e.printStackTrace();
                return;
            }
        } else {
            result = new HashMap<>();
        }


        populate(result);
        // The widget is refreshed only when stored filters were found, so a load that yields just
        // the defaults skips it.
        if (result.size() > 0) {
            TodoAppWidgetProvider.scheduleUpdate(context, true);
        }
    }

    @Override
    public void setListener(DataChangeListener listener) {
        ensureReference();

        // The listener is stored before childListener is attached, so the first callbacks already
        // see it.
        this.listener = listener;
        dbRef.addChildEventListener(childListener);
    }

    @Override
    public void clear() {
        filtersById.clear();
        listener = null;
        if (dbRef != null) {
            dbRef.removeEventListener(childListener);
            dbRef = null;
        }
    }

    @Override
    public List<Filter> getItems() {
        return new ArrayList<>(filtersById.values());
    }

    /**
     * Rebuilds the map from scratch: defaults go in first, and any stored filter with the same id
     * then replaces its default. It is synchronized so that two populates cannot mix their clear
     * and refill.
     */
    private synchronized void populate(Map<String, Object> map) {
        filtersById.clear();

        //add defaults
        for (Filter filter : Filter.DEFAULTS) {
            filtersById.put(filter.getId(), filter);
        }

        Filter filter = null;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            filter = Filter.fromMap(entry.getKey(), (Map<String, Object> )entry.getValue());
            filtersById.put(filter.getId(), filter);
        }
    }

    private void removeItems(List<String> filterIds) {
        ensureReference();

        for (String filterId : filterIds) {
            //remove from cache
            filtersById.remove(filterId);

            //remove from database
            dbRef.child(filterId).removeValue();
        }
    }

    private static Filter parseSnapshot(DataSnapshot dataSnapshot) {
        // The snapshot value is cast to a field map, so a value that is not a map throws
        // ClassCastException.
        return Filter.fromMap(dataSnapshot.getKey(), (Map<String, Object>) dataSnapshot.getValue());
    }

    /**
     * Builds root/basePath/userId once and reuses it until load or clear resets the reference; the
     * user id is read only when it is built.
     */
    private synchronized void ensureReference() {
        if (dbRef == null) {
            dbRef = FirebaseDatabaseHolder.getInstance().getRootReference()
                    .child(basePath)
                    .child(AuthManager.getInstance().getUserId());
        }
    }
}
