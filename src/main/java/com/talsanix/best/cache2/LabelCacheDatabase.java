/*
 * Mirrors the signed-in user's labels from the Firebase Realtime Database node basePath/userId
 * into labelsById and writes label edits straight through to that node. load either fetches the
 * whole node, blocking while it does, or on a first load just empties the map. setListener then
 * attaches the child listener, whose events keep the map current, refresh the widget and reach the
 * single DataChangeListener. Edits change the map first and then set or remove the remote child.
 * clear detaches the listener and drops the reference, so the next use resolves the path again.
 */
package com.talsanix.best.cache2;

import android.content.Context;

import com.talsanix.best.appwidget.TodoAppWidgetProvider;
import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.cache.ChangeType;
import com.talsanix.best.cache.DataChangeListener;
import com.talsanix.best.cache.FirebaseDatabaseHolder;
import com.talsanix.best.cache.FirebaseHelper;
import com.talsanix.best.core.model.Label;
import com.talsanix.best.core.logging.AppLog;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LabelCacheDatabase extends LabelCache {

    /**
     * Labels keyed by id; callbacks and edit methods both write it, and getLabels copies its
     * values.
     */
    public final Map<String, Label> labelsById = new ConcurrentHashMap<>();
    private ChildEventListener labelListener;
    private DatabaseReference labelsReference;
    private DataChangeListener listener;
    private Context context;
    private String basePath;


    public LabelCacheDatabase(Context context, String basePath) {

        this.context = context;
        this.basePath = basePath;

        // Keeps labelsById in step with child events on labelsReference and forwards ADDED,
        // UPDATED or REMOVED changes; moves and cancellations are only logged.
        labelListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("LabelCacheDatabase onChildAdded : " + previousChildKey + " , value : " + dataSnapshot.getValue());
                Label label = toLabel(dataSnapshot);
                labelsById.put(label.getId(), label);
                TodoAppWidgetProvider.scheduleUpdate(context,true);
                if (null != listener)
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.ADDED));
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("LabelCacheDatabase onChildChanged : " + previousChildKey + " , value : " + dataSnapshot.getValue());
                Label label = toLabel(dataSnapshot);
                labelsById.put(label.getId(), label);
                TodoAppWidgetProvider.scheduleUpdate(context,true);
                if (null != listener)
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.UPDATED));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                AppLog.logMessage("LabelCacheDatabase onChildRemoved value : " + dataSnapshot.getValue());
                // The removed snapshot keeps its key, which is all that is needed to drop the
                // entry.
                Label label = toLabel(dataSnapshot);
                labelsById.remove(label.getId());
                TodoAppWidgetProvider.scheduleUpdate(context,true);
                if (null != listener)
                    listener.onDataChanged(CacheManager.createChange(dataSnapshot, ChangeType.REMOVED));
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                AppLog.logMessage("LabelCacheDatabase onChildMoved value : " + dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                AppLog.logMessage("LabelCacheDatabase onChildCancelled error : " + databaseError.getDetails());

            }
        };
    }

    @Override
    public void addLabels(List<Label> labels) {
        ensureReference();
        for (Label label : labels) {
            String key = label.getId();
            labelsById.put(key, label);
            FirebaseHelper.setValue(labelsReference.child(key), label.toMap());
        }
    }

    @Override
    public void deleteLabels(List<String> ids) {
        removeLabels(ids);
    }

    @Override
    public void updateLabels(List<Label> labels) {
        ensureReference();
        for (Label label : labels) {
            String key = label.getId();
            // Only labels that are already cached are replaced locally; an unknown id is written
            // remotely but not added to labelsById.
            Label existing = labelsById.remove(key);
            if (null != existing)
                labelsById.put(key, label);
            FirebaseHelper.setValue(labelsReference.child(key), label.toMap());
        }
    }

    @Override
    public void load(boolean useRest, boolean isFirst) {
        // load drops labelsReference along with its listener, so ensureReference resolves the user
        // path afresh, and setListener has to be called again for live updates.
        if (labelsReference != null) {
            labelsReference.removeEventListener(labelListener);
            labelsReference = null;
        }

        ensureReference();

        Map<String, Object> result;
        if (!isFirst) {
            try {
                // A null filter asks queryValues for the whole node; Tasks.await blocks until it
                // returns, so this must run off the main thread.
                result = com.google.android.gms.tasks.Tasks.await(FirebaseHelper.queryValues(labelsReference,null, useRest));
                AppLog.logMessage("LabelCacheDatabase load result " + result.size());

            } catch (Throwable t) {
                // Any failure is logged and the cached labels are kept.
                AppLog.logMessage("LabelCacheDatabase load error : " + t.getMessage());
                t.printStackTrace();
                return;
            }
        } else {
            // A first load fetches nothing and just empties labelsById through replaceLabels.
            result=new HashMap<>();
        }

        replaceLabels(result);
        if(result.size()>0)
            TodoAppWidgetProvider.scheduleUpdate(context,true);
    }

    @Override
    public void setListener(DataChangeListener dataChangeListener) {
        // Resolves the reference itself, so attaching works even before load has run.
        ensureReference();
        this.listener = dataChangeListener;
        labelsReference.addChildEventListener(labelListener);

    }

    @Override
    public void clear() {
        labelsById.clear();
        listener = null;

        if (labelsReference != null) {
            labelsReference.removeEventListener(labelListener);
            labelsReference = null;
        }
    }

    @Override
    public List<Label> getLabels() {
        return new ArrayList<>(labelsById.values());
    }


    /**
     * Full replacement, so labels missing from result are dropped. There is no null check, because
     * load always passes a map.
     */
    private synchronized void replaceLabels(Map<String, Object> result) {
        labelsById.clear();

        for (Map.Entry<String, Object> entry : result.entrySet()) {
            Label label = Label.fromMap(entry.getKey(), (Map<String, Object>) entry.getValue());
            labelsById.put(label.getId(), label);
        }
    }


    /**
     * Each id is removed both locally and remotely, whether or not it was cached.
     */
    private void removeLabels(List<String> ids) {
        ensureReference();
        for (String id : ids) {
            labelsById.remove(id);
            labelsReference.child(id).removeValue();
        }
    }

    /**
     * The key becomes the label id, and the value must be a map for the cast to succeed.
     */
    private static Label toLabel(DataSnapshot dataSnapshot) {
        return Label.fromMap(dataSnapshot.getKey(), (Map<String, Object>) dataSnapshot.getValue());
    }


    // Lazily resolves the node for this cache under the signed-in user
    private synchronized void ensureReference() {
        if (labelsReference == null) {
            labelsReference = FirebaseDatabaseHolder.getInstance().getRootReference().child(basePath).child(AuthManager.getInstance().getUserId());
        }
    }


}
