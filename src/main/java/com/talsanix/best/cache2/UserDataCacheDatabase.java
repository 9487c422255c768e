/*
 * Holds one SyncStats object that mirrors a per-user node (rootPath, then the user id) in Firebase
 * Realtime Database, with each child key being one stat. load detaches any child listener,
 * rebuilds the reference and, except on a first load, blocks on a query whose non-empty result
 * replaces the stats. setData merges stats into the local object and pushes only the passed stats
 * as a flat map. The child listener writes each added or changed child into the stats and forwards
 * one UPDATED change carrying the whole stats map; setListener must follow load to keep receiving
 * these. stop drops the stats, the listener and the reference.
 */
package com.talsanix.best.cache2;

import android.content.Context;

import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.cache.ChangeType;
import com.talsanix.best.cache.DataChangeListener;
import com.talsanix.best.cache.FirebaseDatabaseHolder;
import com.talsanix.best.cache.FirebaseHelper;
import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.core.model.SyncStats;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UserDataCacheDatabase extends UserDataCache {

  private Context context;

  private DatabaseReference reference;

  private String rootPath;

  private ChildEventListener childListener;

  private DataChangeListener listener;

  /**
   * Null until a non-empty load, setData or a pushed child creates it; stop sets it back to null.
   */
  private SyncStats data;

  public UserDataCacheDatabase(Context context, String rootPath) {
    this.context = context;
    this.rootPath = rootPath;
    this.childListener = new ChildEventListener() {
      @Override
      public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        AppLog.logMessage("UserDataCacheDatabase onChildAdded : " + previousChildName +
                " , value : " + snapshot.getValue());
        // Added and changed children are handled alike and both reported as UPDATED, because the
        // change carries the whole stats object rather than the one child.
        putValue(snapshot.getKey(), snapshot.getValue());
        if (listener != null) {
          Map<String, Object> change = new HashMap<>();
          change.put("type", ChangeType.UPDATED.toString());
          // The path is the user node's, not the changed child's.
          change.put("path", reference.getPath().toString());
          change.put("value", data.toMap());
          listener.onDataChanged(Arrays.asList(change));
        }
      }

      @Override
      public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        AppLog.logMessage("UserDataCacheDatabase onChildChanged : " + previousChildName +
                " , value : " + snapshot.getValue());
        putValue(snapshot.getKey(), snapshot.getValue());
        if (listener != null) {
          Map<String, Object> change = new HashMap<>();
          change.put("type", ChangeType.UPDATED.toString());
          change.put("path", reference.getPath().toString());
          change.put("value", data.toMap());
          listener.onDataChanged(Arrays.asList(change));
        }
      }

      @Override
      public void onChildRemoved(DataSnapshot snapshot) {
        // Removed children leave the local stats untouched.
        AppLog.logMessage("UserDataCacheDatabase onChildRemoved value : " + snapshot.getValue());
      }

      @Override
      public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        AppLog.logMessage("UserDataCacheDatabase onChildMoved value : " + snapshot.getValue());
      }

      @Override
      public void onCancelled(DatabaseError error) {
        AppLog.logMessage("UserDataCacheDatabase onChildCancelled error : " + error.getDetails());
      }
    };
  }

  @Override
  public void load(boolean useRest, boolean isFirstTime) {
    if (reference != null) {
      reference.removeEventListener(childListener);
      reference = null;
    }

    ensureReference();

    Map<String, Object> result;

    // A first load queries nothing and keeps whatever stats are held; an empty or null result also
    // keeps them, and a thrown failure is logged without returning early since nothing follows.
    if (!isFirstTime) {
      try {
        result = Tasks.await(FirebaseHelper.queryValues(reference, null, useRest));
        AppLog.logMessage("UserDataCacheDatabase load result " + result);
        if (result != null && !result.isEmpty()) {
          data = SyncStats.fromMap(result);
        }
      } catch (Throwable e) {
        AppLog.logMessage("UserDataCacheDatabase load error : " + e.getMessage());
        e.printStackTrace();
      }
    }
  }

  @Override
  public void setData(SyncStats stats) {
    ensureReference();
    // Created on demand so a merge works before any load.
    if (data == null) {
      data = SyncStats.create();
    }
    data.merge(stats);
    // Only the passed stats are sent, flattened, not the merged whole.
    FirebaseHelper.updateChildren(reference, stats.toFlatMap());
  }

  @Override
  public SyncStats getData() {
    return data;
  }

  @Override
  public void setListener(DataChangeListener listener) {
    ensureReference();
    this.listener = listener;
    reference.addChildEventListener(this.childListener);
  }

  @Override
  public void stop() {
    this.data = null;
    this.listener = null;

    if (reference != null) {
      reference.removeEventListener(this.childListener);
      reference = null;
    }
  }

  private void putValue(String key, Object value) {
    // Lets a pushed child land even when no load has filled the stats yet.
    if (data == null) {
      data = SyncStats.create();
    }
    data.setStat(key, value);
  }

  /**
   * Synchronized so concurrent callers build one reference, using the user id current at that
   * moment.
   */
  private synchronized void ensureReference() {
    if (reference == null) {
      reference = FirebaseDatabaseHolder.getInstance().getRootReference()
              .child(rootPath).child(AuthManager.getInstance().getUserId());
    }
  }
}
