/*
 * Keeps an in-memory map of projects, keyed by id, that mirrors one per-user node (rootPath, then
 * the current user id) in Firebase Realtime Database. load detaches the child listener, rebuilds
 * the reference, fetches the node unless it is the first load, and refills the map with the
 * built-in projects plus the stored ones. setListener attaches a child listener that applies
 * remote adds, changes and removals to the map, schedules a widget refresh and forwards each
 * change. Because load drops the reference it listened on, setListener has to be called again
 * after load for remote events to keep arriving. Writes update the map first and then the remote
 * node under the project id.
 */
package com.talsanix.best.cache2;

import android.content.Context;

import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.appwidget.TodoAppWidgetProvider;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.cache.ChangeType;
import com.talsanix.best.cache.DataChangeListener;
import com.talsanix.best.cache.FirebaseDatabaseHolder;
import com.talsanix.best.cache.FirebaseHelper;
import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.core.model.Project;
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

public class ProjectCacheDatabase extends ProjectCache {

  /**
   * Read by load to schedule a widget refresh; the callbacks use the constructor parameter, which
   * is the same object.
   */
  private Context context;

  /**
   * Null until ensureReference builds it; load and clear set it back to null, so the next use
   * rebuilds it from the user id current at that moment.
   */
  private DatabaseReference reference;

  private String rootPath;

  private ChildEventListener childListener;

  private DataChangeListener listener;

  /**
   * Written from database callbacks, load and the write methods, and copied by getProjects, hence
   * a concurrent map.
   */
  public final Map<String, Project> projects = new ConcurrentHashMap<>();

  public ProjectCacheDatabase(Context context, String rootPath) {
    this.context = context;
    this.rootPath = rootPath;
    // Added and changed children both replace the map entry, removed ones drop it; each of these
    // schedules a widget refresh and forwards a change of the matching type only when a listener
    // is set. Moves and cancellations are only logged.
    this.childListener = new ChildEventListener() {
      @Override
      public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        AppLog.logMessage("ProjectCacheDatabase onChildAdded : " + previousChildName +
                " , value : " + snapshot.getValue());
        Project project = parseSnapshot(snapshot);
        projects.put(project.getId(), project);
        TodoAppWidgetProvider.scheduleUpdate(context, true);
        if (listener != null) {
          listener.onDataChanged(CacheManager.createChange(snapshot, ChangeType.ADDED));
        }
      }

      @Override
      public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        AppLog.logMessage("ProjectCacheDatabase onChildChanged : " + previousChildName +
                " , value : " + snapshot.getValue());
        Project project = parseSnapshot(snapshot);
        projects.put(project.getId(), project);
        TodoAppWidgetProvider.scheduleUpdate(context, true);
        if (listener != null) {
          listener.onDataChanged(CacheManager.createChange(snapshot, ChangeType.UPDATED));
        }
      }

      @Override
      public void onChildRemoved(DataSnapshot snapshot) {
        AppLog.logMessage("ProjectCacheDatabase onChildRemoved value : " + snapshot.getValue());
        Project project = parseSnapshot(snapshot);
        projects.remove(project.getId());
        TodoAppWidgetProvider.scheduleUpdate(context, true);
        if (listener != null) {
          listener.onDataChanged(CacheManager.createChange(snapshot, ChangeType.REMOVED));
        }
      }

      @Override
      public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        AppLog.logMessage("ProjectCacheDatabase onChildMoved value : " + snapshot.getValue());
      }

      @Override
      public void onCancelled(DatabaseError error) {
        AppLog.logMessage("ProjectCacheDatabase onChildCancelled error : " + error.getDetails());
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
    // On a first load result is empty, so the cache ends up holding only the built-in projects. A
    // failed query keeps the cached projects.
    if (!isFirstTime) {
      try {
        // Tasks.await blocks the caller until the query finishes and throws on the Android main
        // thread; any throwable is logged and the method returns before populate.
        result = Tasks.await(FirebaseHelper.queryValues(reference, null, useRest));
        AppLog.logMessage("ProjectCacheDatabase load result " + result.size());
      } catch (Throwable e) {
        AppLog.logMessage("ProjectCacheDatabase load error : " + e.getMessage());
        e.printStackTrace();
        return;
      }
    } else {
      result = new HashMap<>();
    }

    populate(result);

    // With an empty result, as on a first load, no widget refresh is scheduled here.
    if (result.size() > 0) {
      TodoAppWidgetProvider.scheduleUpdate(context, true);
    }
  }

  @Override
  public void setListener(DataChangeListener listener) {
    // The field is set before attaching, so the onChildAdded calls Firebase makes for each child
    // already in the node are forwarded too.
    ensureReference();
    this.listener = listener;
    reference.addChildEventListener(this.childListener);
  }

  @Override
  public void clear() {
    // Everything goes, including the built-in projects, until the next load repopulates them.
    this.projects.clear();
    this.listener = null;

    if (reference != null) {
      reference.removeEventListener(this.childListener);
      reference = null;
    }
  }

  @Override
  public List<Project> getProjects() {
    // A copy, so callers can iterate while callbacks change the map; order follows the hash map,
    // not insertion.
    return new ArrayList<>(projects.values());
  }

  @Override
  public void addProjects(List<Project> projectsToAdd) {
    ensureReference();
    for (Project project : projectsToAdd) {
      final String id = project.getId();
      // A repeated id in the list overwrites the earlier entry, both locally and remotely.
      projects.put(id, project);
      FirebaseHelper.setValue(reference.child(id), project.toMap());
    }
  }

  @Override
  public void deleteProjects(List<String> projectIds) {
    removeProjects(projectIds);
  }

  @Override
  public void updateProjects(List<Project> projectsToUpdate) {
    ensureReference();

    for (Project project : projectsToUpdate) {
      final String projectId = project.getId();
      // Only entries already in the cache are replaced; the remote value is written either way.
      if (projects.remove(projectId) != null) {
        projects.put(projectId, project);
      }
      FirebaseHelper.setValue(reference.child(projectId), project.toMap());
    }
  }

  /**
   * Synchronized so two loads cannot interleave their clear and refill.
   */
  private synchronized void populate(Map<String, Object> projectMap) {
    projects.clear();

    // Built-in projects first, then the stored ones.
    for (Project p : Project.DEFAULTS) {
      projects.put(p.getId(), p);
    }

    for (Map.Entry<String, Object> entry : projectMap.entrySet()) {
      String projectId = entry.getKey();
      // Each stored value is cast unchecked to a map; a value of any other type makes this throw
      // ClassCastException. A stored project whose id matches a built-in one replaces it, because
      // it is put later.
      Project project = Project.fromMap(projectId, (Map<String, Object>) entry.getValue());
      projects.put(project.getId(), project);
    }
  }

  private void removeProjects(List<String> ids) {
    ensureReference();
    for (String id : ids) {
      // Ids missing from the map are still removed remotely.
      projects.remove(id);
      reference.child(id).removeValue();
    }
  }

  /**
   * The key is the child name under the user node and is passed to Project.fromMap together with
   * the child's value.
   */
  private static Project parseSnapshot(DataSnapshot snapshot) {
    return Project.fromMap(snapshot.getKey(), (Map<String, Object>) snapshot.getValue());
  }

  /**
   * Synchronized so concurrent callers build one reference; a change of signed-in user is only
   * seen after load or clear resets it.
   */
  private synchronized void ensureReference() {
    if (reference == null) {
      reference = FirebaseDatabaseHolder.getInstance().getRootReference()
              .child(rootPath).child(AuthManager.getInstance().getUserId());
    }
  }
}
