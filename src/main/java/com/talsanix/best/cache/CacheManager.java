/*
 * Single facade over the app's local data caches. It owns the loading state, sets up the realtime
 * database holder, and forwards reads and writes to the per-type stores for tasks, projects,
 * labels, filters, settings, user data, repeat data and activity logs. A load starts with
 * startLoad, which spawns a CacheLoadTask; that task calls initCache and then syncAll. The result
 * goes through broadcastLoadResult, which updates the static loading and loaded flags and sends a
 * local broadcast. Because the flags and loadLock are static, they are shared across the whole
 * process. clearCache resets the flags, wipes the cache_manager preferences and most stores, and
 * drops the database holder so that a later initCache builds it again.
 */
package com.talsanix.best.cache;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.model.Category;
import com.talsanix.best.core.model.Filter;
import com.talsanix.best.core.model.Item;
import com.talsanix.best.core.model.Label;
import com.talsanix.best.core.model.Project;
import com.talsanix.best.core.model.Settings;
import com.talsanix.best.core.model.SyncCommand;
import com.talsanix.best.core.model.SyncStats;
import com.talsanix.best.core.common.PrefsWrapper;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.logging.AppLog;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheManager {

    private Context appContext;

    // Sync data
    private static final Object loadLock = new Object();
    /**
     * True from startLoad until broadcastLoadResult runs, which keeps a second load from starting
     * in between.
     */
    private static volatile boolean loading;
    /**
     * Set by the first successful load result and kept true until clearCache; a later failed
     * result does not clear it.
     */
    public static volatile boolean loaded;

    // Cache data
    private static final Object dataLock = new Object();
    private static final Object cacheLock = new Object();
    private static final Object userLock = new Object();
    private static final Object taskLock = new Object();
    private static final Object labelLock = new Object();
    private static final Object filterLock = new Object();
    private static final Object projectLock = new Object();
    private static final Object settingsLock = new Object();

    /**
     * Resets the loaded flag. Runs once, from the synchronized getInstance. The loading flag is
     * left alone: the first getInstance may come from inside the CacheLoadTask that set it.
     */
    private CacheManager(Context appContext) {
        this.appContext = appContext;
        CacheManager.loaded = false;
    }

    /**
     * Does nothing once the holder exists or when no user id is available. The database URL comes
     * from the per-user preference database_url_<userId>. If that is missing or empty, the
     * users/<userId> Firestore document is read synchronously, and a non-empty database_url field
     * is saved back to the preference. A null or empty URL still reaches init, where the holder
     * falls back to the default app's URL. Errors thrown here are logged and leave the holder
     * unset, so isCacheReady stays false.
     */
    public synchronized void initCache() {
        if (FirebaseDatabaseHolder.getInstance() == null) {
            String userId = AuthManager.getInstance().getUserId();
            if (userId != null) {
                try {

                    String dbUrl;

                    PrefsWrapper prefs = GIDApplication.createBridge("cache_manager");
                    dbUrl = prefs.getString("database_url_" + userId, null);
                    AppLog.logMessage("CacheManager initCache get pref " + dbUrl);

                    if (dbUrl == null || dbUrl.isEmpty()) {

                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        Task<DocumentSnapshot> dataTask = db.collection("users").document(userId).get();
                        // Tasks.await blocks the current thread until the read ends and cannot be
                        // called on the main thread; CacheLoadTask calls initCache from
                        // doInBackground.
                        DocumentSnapshot snapshot = Tasks.await(dataTask);
                        AppLog.logMessage("CacheManager initCache with realtime database " + snapshot);

                        if (snapshot != null && snapshot.exists() && snapshot.contains("database_url")) {
                            dbUrl = (String) snapshot.get("database_url");
                            // Only a non-empty URL is cached, so an empty or missing field makes
                            // the next initCache read Firestore again.
                            if (dbUrl != null && !dbUrl.isEmpty())
                                GIDApplication.createBridge("cache_manager")
                                        .putString("database_url_" + userId, dbUrl).apply();
                        }
                    }
                    FirebaseDatabaseHolder.init(dbUrl);

                } catch (Throwable error) {
                    String desc = "CacheManager initCache with realtime database error " + error.getMessage();
                    AppLog.logMessage(desc);
                    FirebaseCrashlytics.getInstance().log(desc);
                }
            }
        }
    }

    /**
     * True after FirebaseDatabaseHolder.init has run and until clearCache releases the holder.
     */
    public synchronized boolean isCacheReady() {
        return FirebaseDatabaseHolder.getInstance() != null;
    }

    /**
     * Stores the value under last_sync_time; syncAll passes the local clock, not a server time.
     */
    public void saveSyncTime(long databaseTime) {
        GIDApplication.createBridge("cache_manager")
                .putLong("last_sync_time", databaseTime).apply();
    }

    /**
     * Runs in this order: the flags first, so that a new startLoad is allowed; then the
     * cache_manager preferences, which include the sync time and the saved database URLs; then the
     * stores, leaving SettingsCache and TaskRepeatCache untouched; then the holder. release(false)
     * skips purging pending writes and only drops the holder reference, so the next initCache
     * creates a new one.
     */
    public void clearCache() {

        CacheManager.loaded = false;
        CacheManager.loading = false;

        // Clear sync time
        GIDApplication.createBridge("cache_manager")
                .clear().apply();

        // Clear cache
        UserDataCache.getInstance().clear();
        FilterCache.getInstance().clearFilters();
        ProjectCache.getInstance().clear();
        LabelCache.getInstance().clear();
        FilterStore.getInstance().clearFilters();
        TaskStore.getInstance().clearTasks();
        ActivityLogManager.getInstance().clearLogs();

        // Clear database cache
        if (FirebaseDatabaseHolder.getInstance() != null)
            FirebaseDatabaseHolder.getInstance().release(false);
    }

    public void loadSettings(boolean useRestApi) {
        SettingsCache.getInstance().load(useRestApi);
    }

    public void loadUserData(boolean useRestApi, boolean isNewUser) {
        UserDataCache.getInstance().load(useRestApi, isNewUser);
    }

    public void loadProjects(boolean useRestApi, boolean isNewUser) {
        ProjectCache.getInstance().load(useRestApi, isNewUser);
    }

    public void loadLabels(boolean useRestApi, boolean isNewUser) {
        LabelCache.getInstance().load(useRestApi, isNewUser);
    }

    public void loadFilters(boolean useRestApi, boolean isNewUser) {
        FilterStore.getInstance().loadFilters(useRestApi, isNewUser);
    }

    public void loadTasks(boolean useRestApi, boolean isNewUser) {
        TaskStore.getInstance().loadTasks(useRestApi, isNewUser);
    }

    public void reloadFilterCache() {
        FilterCache.getInstance().reloadFilters();
    }

    public List<Item> getItems() {
        return TaskStore.getInstance().getTasks();
    }

    public Label findLabel(String labelId) {
        return LabelCache.getInstance().findById(labelId);
    }

    /**
     * Ids with no match are skipped. The result keeps input order and can be shorter than
     * labelIds.
     */
    public ArrayList<Label> getLabels(List<String> labelIds) {
        ArrayList<Label> labels = new ArrayList<>();
        for (String labelId : labelIds) {
            Label label = LabelCache.getInstance().findById(labelId);
            if (label != null) labels.add(label);
        }

        return labels;
    }

    public Project getProject(String projectId) {
        return ProjectCache.getInstance().findById(projectId);
    }

    public Filter findFilter(String filterId) {
        return FilterStore.getInstance().findFilter(filterId);
    }

    /**
     * Looks up only the built-in categories held by FilterCache, which reloadFilterCache fills.
     * Before syncAll has run, it returns null.
     */
    public Category getCategory(String categoryId) {
        return FilterCache.getInstance().getFilter(categoryId);
    }

    public Item findTask(String taskId) {
        return TaskStore.getInstance().findTask(taskId);
    }

    public final Settings getSettings() {
        return SettingsCache.getInstance().get();
    }

    public final SyncStats getUserData() {
        return UserDataCache.getInstance().get();
    }

    public final List<Label> getLabels() {
        return LabelCache.getInstance().getAll();
    }

    public final List<Project> getProjects() {
        return ProjectCache.getInstance().getAll();
    }

    public final List<Filter> getFilters() {
        return FilterStore.getInstance().getFilters();
    }

    public final List<Category> getCategories() {
        return FilterCache.getInstance().getAllFilters();
    }

    public final List<SyncCommand> getActivityLogs() {
        return ActivityLogManager.getInstance().loadLogs();
    }

    public void saveTask(Item task, boolean saveHistory) {
        TaskStore.getInstance().addTask(task, saveHistory);
    }

    public void finishTasks(List<String> itemIds, boolean saveHistory) {
        TaskStore.getInstance().finishTasks(itemIds, saveHistory);
    }

    /**
     * Sets the completed flag on matching items returned by TaskStore.getTasks, rather than
     * calling the repository's complete method that finishTasks uses.
     */
    public void completeTasks(List<String> itemIds) {
        TaskStore.getInstance().completeTasks(itemIds);
    }

    public void uncompleteTasks(List<String> itemIds) {
        TaskStore.getInstance().uncompleteTasks(itemIds);
    }

    public void reopenTasks(List<String> itemIds, boolean saveHistory) {
        TaskStore.getInstance().reopenTasks(itemIds, saveHistory);
    }

    public void deleteTasks(List<String> itemIds, boolean saveHistory) {
        TaskStore.getInstance().deleteTasks(itemIds, saveHistory);
    }

    public void removeProjectTasks(String projectId) {
        TaskStore.getInstance().removeProjectTasks(projectId);
    }

    public void updateTasks(List<Item> items) {
        TaskStore.getInstance().updateTasks(items);
    }

    public void saveSettings(Settings settings) {
        SettingsCache.getInstance().save(settings);
    }

    public void saveUserData(SyncStats syncData) {
        UserDataCache.getInstance().save(syncData);
    }

    public void updateLabels(List<Label> labels) {
        LabelCache.getInstance().update(labels);
    }

    public void updateProjects(List<Project> projects) {
        ProjectCache.getInstance().update(projects);
    }

    public void updateFilters(List<Filter> filters) {
        FilterStore.getInstance().updateFilters(filters);
    }

    public void saveLabel(Label label) {
        LabelCache.getInstance().add(label);
    }

    public void removeLabels(List<String> labelIds) {
        LabelCache.getInstance().remove(labelIds);
    }

    public void saveProject(Project project) {
        ProjectCache.getInstance().add(project);
    }

    public void removeProjects(List<String> projectIds) {
        ProjectCache.getInstance().remove(projectIds);
    }

    public void saveFilter(Filter filter) {
        FilterStore.getInstance().addFilter(filter);
    }

    public void removeFilters(List<String> filterIds) {
        FilterStore.getInstance().removeFilters(filterIds);
    }

    public void saveActivityLogs(List<SyncCommand> syncCommands) {
        ActivityLogManager.getInstance().saveLogs(syncCommands);
    }

    /**
     * Picks the source by selection subtype: ItemSelection reads the built-in categories,
     * FolderSelection reads labels, ListSelection reads projects and TagSelection reads filters. A
     * null selection, another subtype or an unknown id gives null.
     */
    public final String getSelectionTitle(Selection selection) {
        String title = null;
        if (selection != null) {
            if (selection instanceof Selection.ItemSelection) {
                Category category = getCategory(selection.getId());
                if (category != null) title = category.getTitle();
            } else if (selection instanceof Selection.FolderSelection) {
                Label label = findLabel(selection.getId());
                if (label != null) title = label.getTitle();
            } else if (selection instanceof Selection.ListSelection) {
                Project project = getProject(selection.getId());
                if (project != null) title = project.getTitle();
            } else if (selection instanceof Selection.TagSelection) {
                Filter filter = findFilter(selection.getId());
                if (filter != null) title = filter.getTitle();
            }
        }
        return title;
    }

    /**
     * Nothing is registered while logged out. When logged in, the same listener goes to six
     * stores; SettingsCache and ActivityLogManager get none.
     */
    public void setListener(DataChangeListener listener) {
        if (AuthManager.getInstance().isLoggedIn()) {
            UserDataCache.getInstance().setListener(listener);
            ProjectCache.getInstance().setListener(listener);
            LabelCache.getInstance().setListener(listener);
            FilterStore.getInstance().setListener(listener);
            TaskStore.getInstance().setListener(listener);
            TaskRepeatCache.getInstance().setListener(listener);
        }
    }

    /**
     * Without a holder the call is ignored, and isOnline then reports false.
     */
    public void setOnline(boolean online) {
        if (FirebaseDatabaseHolder.getInstance() != null)
            FirebaseDatabaseHolder.getInstance().setOnline(online);
    }

    public boolean isOnline() {
        if (FirebaseDatabaseHolder.getInstance() != null)
            return FirebaseDatabaseHolder.getInstance().isOnline();
        else
            return false;
    }

    /**
     * With a holder, the task completes when its pending writes finish. Without one, an already
     * failed task is returned, so callers get an exception instead of waiting.
     */
    public Task<Void> getDatabaseReadyTask() {

        if (FirebaseDatabaseHolder.getInstance() != null) {
            return FirebaseDatabaseHolder.getInstance().awaitPendingWrites();
        } else {
            TaskCompletionSource<Void> taskSource = new TaskCompletionSource<>();
            taskSource.setException(
                    new Exception("data not init cache"));

            return taskSource.getTask();
        }
    }

    /**
     * Returns the holder's hasPendingWrites result, or false with no holder.
     */
    public boolean hasPendingWrites() {
        if (FirebaseDatabaseHolder.getInstance() != null)
            return FirebaseDatabaseHolder.getInstance().hasPendingWrites();
        else
            return false;
    }

    /**
     * Wraps one snapshot as a single-entry change list. Its type is the enum name, and priority is
     * added only when set. Its value is the snapshot as a map plus the snapshot key under id, and
     * its path is the snapshot's own reference path. A null or non-existent snapshot gives an
     * empty list. For example, an ADDED snapshot with key t1 gives one map: type ADDED, value with
     * id t1, and the reference path of t1.
     */
    public static List<Map<String, Object>> createChange(DataSnapshot snapshot, ChangeType changeType) {

        List<Map<String, Object>> changeList = new ArrayList<>();

        if (snapshot == null || !snapshot.exists())
            return changeList;

        Map<String, Object> change = new HashMap<>();
        change.put("type", changeType.toString());
        if (snapshot.getPriority() != null)
            change.put("priority", snapshot.getPriority());

        Map<String, Object> value = FirebaseHelper.toMap(snapshot);
        value.put("id", snapshot.getKey());
        change.put("value", value);

        change.put("path", snapshot.getRef().getPath().toString());

        changeList.add(change);

        return changeList;
    }

    /**
     * Same as the two-argument form except for path: a non-null parentPath is used as given, and
     * null falls back to the snapshot's own path.
     */
    public static List<Map<String, Object>> createChange(DataSnapshot snapshot, ChangeType changeType, String parentPath) {

        List<Map<String, Object>> changeList = new ArrayList<>();

        if (snapshot == null || !snapshot.exists())
            return changeList;

        Map<String, Object> change = new HashMap<>();
        change.put("type", changeType.toString());
        if (snapshot.getPriority() != null)
            change.put("priority", snapshot.getPriority());

        Map<String, Object> value = FirebaseHelper.toMap(snapshot);
        value.put("id", snapshot.getKey());
        change.put("value", value);

        if (parentPath == null) parentPath = snapshot.getRef().getPath().toString();
        change.put("path", parentPath);

        changeList.add(change);

        return changeList;
    }

    private static volatile CacheManager instance;

    /**
     * Binds to GIDApplication.instance at the first call; later calls return the same object
     * whatever context is current.
     */
    public static synchronized CacheManager getInstance() {
        if (instance == null)
            instance = new CacheManager(GIDApplication.instance);

        return instance;
    }

    /**
     * Takes loadLock, so it waits for a syncAll that still holds the lock. It always clears
     * loading and only moves loaded from false to res. It then sends the finished or failed action
     * through LocalBroadcastManager, so only receivers in this process hear it. For example, with
     * loaded true and res false, loaded stays true but the failed action is still sent.
     */
    public static void broadcastLoadResult(Context context, boolean res) {

        synchronized (CacheManager.loadLock) {

            CacheManager.loading = false;

            if (!CacheManager.loaded)
                CacheManager.loaded = res;

            String action = res ? "com.talsanix.best.intent.data.load.finished" :
                    "com.talsanix.best.intent.data.load.failed";

            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent(action));
        }
    }

    /**
     * Starts a load only when none is running and none has succeeded; otherwise nothing happens
     * and no broadcast is sent. Once loaded is true, a new load needs clearCache first.
     */
    public static void startLoad(Context applicationContext, boolean useRestApi, boolean isNewUser) {

        if (!CacheManager.loaded && !CacheManager.loading) {
            CacheManager.loading = true;
            new CacheLoadTask(applicationContext, useRestApi, isNewUser).execute();
        }
    }

    /**
     * Loads under loadLock in a fixed order: repeat data, projects, labels, filters, then tasks.
     * After that it rebuilds the built-in categories and records the sync time. Settings and user
     * data load only through their own methods.
     */
    public void syncAll(boolean useRestApi, boolean isNewUser) {
        synchronized (CacheManager.loadLock) {

            TaskRepeatCache.getInstance().load(useRestApi, isNewUser);

            loadProjects(useRestApi, isNewUser);
            loadLabels(useRestApi, isNewUser);
            loadFilters(useRestApi, isNewUser);
            loadTasks(useRestApi, isNewUser);

            reloadFilterCache();

            saveSyncTime(System.currentTimeMillis());
        }
    }
}
