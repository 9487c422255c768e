/*
 * Holds one Settings object that mirrors a per-user node (rootPath, then the user id) in Firebase
 * Realtime Database. load drops the old reference, rebuilds it for the current user and blocks on
 * a query that replaces the settings, or clears them when the node is empty. setSettings merges
 * the passed settings into the held ones, starting from defaults when none are held, and writes
 * the merged result back to the node. getSettings returns the held object, which is null until a
 * non-empty load or a setSettings call.
 */
package com.talsanix.best.cache2;

import android.content.Context;

import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.cache.ChangeType;
import com.talsanix.best.cache.DataChangeListener;
import com.talsanix.best.cache.FirebaseDatabaseHolder;
import com.talsanix.best.cache.FirebaseHelper;
import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.core.model.Settings;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UserSettingsCacheDatabase extends UserSettingsCache {

  private Context context;

  /**
   * Null until ensureReference builds it; load resets it so a new user id is picked up.
   */
  private DatabaseReference reference;

  private String rootPath;

  private ChildEventListener childListener;

  private DataChangeListener listener;

  /**
   * Null until a non-empty load or setSettings; a load that finds an empty node sets it back to
   * null.
   */
  private Settings settings;

  public UserSettingsCacheDatabase(Context context, String rootPath) {
    this.context = context;
    this.rootPath = rootPath;
    this.childListener = new ChildEventListener() {
      @Override
      public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        AppLog.logMessage("UserSettingsCacheDatabase onChildAdded : " + previousChildName +
                " , value : " + snapshot.getValue());
        putValue(snapshot.getKey(), snapshot.getValue());
        if (listener != null) {
          Map<String, Object> change = new HashMap<>();
          change.put("type", ChangeType.UPDATED.toString());
          change.put("path", reference.getPath().toString());
          change.put("value", settings.toMap());
          listener.onDataChanged(Arrays.asList(change));
        }
      }

      @Override
      public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        AppLog.logMessage("UserSettingsCacheDatabase onChildChanged : " + previousChildName +
                " , value : " + snapshot.getValue());
        putValue(snapshot.getKey(), snapshot.getValue());
        if (listener != null) {
          Map<String, Object> change = new HashMap<>();
          change.put("type", ChangeType.UPDATED.toString());
          change.put("path", reference.getPath().toString());
          change.put("value", settings.toMap());
          listener.onDataChanged(Arrays.asList(change));
        }
      }

      @Override
      public void onChildRemoved(DataSnapshot snapshot) {
        AppLog.logMessage("UserSettingsCacheDatabase onChildRemoved value : " + snapshot.getValue());
      }

      @Override
      public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        AppLog.logMessage("UserSettingsCacheDatabase onChildMoved value : " + snapshot.getValue());
      }

      @Override
      public void onCancelled(DatabaseError error) {
        AppLog.logMessage("UserSettingsCacheDatabase onChildCancelled error : " + error.getDetails());
      }
    };
  }

  @Override
  public void load(boolean useRest) {
    // Detaching here means no child events arrive on the old reference after a reload.
    if (reference != null) {
      reference.removeEventListener(childListener);
      reference = null;
    }

    ensureReference();

    Map<String, Object> result;

    try {
      // Tasks.await blocks the caller until the query finishes and throws on the Android main
      // thread.
      result = Tasks.await(FirebaseHelper.queryValues(reference, null, useRest));
      AppLog.logMessage("UserSettingsCacheDatabase load result " + result);
      // Unlike the stats cache, this load always queries. An empty node means no settings; a
      // failed load keeps the previous settings.
      settings = result != null && !result.isEmpty() ? Settings.fromMap(result) : null;
    } catch (Throwable e) {
      AppLog.logMessage("UserSettingsCacheDatabase load error : " + e.getMessage());
      e.printStackTrace();
    }
  }

  @Override
  public Settings getSettings() {
    return settings;
  }

  @Override
  public void setSettings(Settings settings) {
    ensureReference();
    // When nothing is loaded the merge starts from defaults; a caller passing a single setting
    // then writes the full default set with that one setting applied.
    if (this.settings == null) {
      this.settings = Settings.createDefault();
    }
    this.settings.mergeFrom(settings);
    // The whole merged settings object is written, not just the passed-in part.
    FirebaseHelper.setValue(reference, this.settings.toMap());
  }

  private void putValue(String key, Object value) {
    if (this.settings != null) {
      this.settings.setSetting(key, value);
    }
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
