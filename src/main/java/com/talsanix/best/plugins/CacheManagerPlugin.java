/*
 * Serves a Flutter method channel that reads and writes the app's native caches: tasks, projects,
 * labels, filters, categories, settings, user data, repeats and activity logs. Each handled call
 * becomes a CacheManager, TaskStore, TaskRepeatCache or ActivityLogManager operation and is
 * answered with a boolean or a list of maps. Arguments arrive as maps, lists, strings or booleans
 * and are converted with the model classes' fromMap methods. Replies go back through toMap or
 * toMapWithId serializers that turn a conversion failure into an error reply. Blocking work runs
 * on new threads and posts its reply through a main-looper Handler, so onAttachedToEngine must run
 * before calls that post or need a context.
 */
package com.talsanix.best.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsanix.best.R;
import com.talsanix.best.cache.ActivityLogManager;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.cache.TaskRepeatCache;
import com.talsanix.best.cache.TaskStore;
import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.core.model.Category;
import com.talsanix.best.core.model.Filter;
import com.talsanix.best.core.model.Item;
import com.talsanix.best.core.model.ItemFilter;
import com.talsanix.best.core.model.Label;
import com.talsanix.best.core.model.Project;
import com.talsanix.best.core.model.RecurringTask;
import com.talsanix.best.core.model.Settings;
import com.talsanix.best.core.model.SyncCommand;
import com.talsanix.best.core.model.SyncStats;
import com.talsanix.best.util.MapUtils;
import com.google.android.gms.tasks.Task;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds no model data of its own. The cache singletons own all data, and an instance keeps only
 * the channel, the binding and the main-thread handler it needs to reply and push changes.
 */
public class CacheManagerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Outgoing channel, built in onAttachedToEngine. notifyDataChanged invokes onDataChanged on
     * it, and it has no call handler of its own.
     */
    private MethodChannel channel;

    /**
     * Binding saved on attach. getContext reads the application context from it, so the loadCache
     * receiver and the toasts need the plugin attached first.
     */
    private FlutterPluginBinding pluginBinding;

    /**
     * Handler on the main looper, created on attach. Worker threads post their replies through it
     * so that Result methods run on the platform thread, as the Flutter channel API expects.
     */
    private Handler mainHandler;

    /**
     * Dispatches on the method name. Calls that only touch memory reply before returning. Loads
     * and writes that may block start a new thread and reply later through mainHandler, and a few
     * reply from a cache callback. Wrongly typed arguments on write calls mostly answer false,
     * while load calls fall back to false flags.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Logs every call together with the static loaded flag, which decides below whether the
        // load calls go to storage or serve what is in memory.
        Log.d("flutter", "CacheManagerPlugin call method " + call.method + " with hasCached : " + CacheManager.loaded);

        switch (call.method) {
            // The receiver is registered before startLoad so that a broadcast sent while the load
            // starts is not missed. It answers true on either the finished or the failed action,
            // so Dart learns only that loading ended, not whether it worked. When the cache is
            // already loaded the reply is immediate.
            case "loadCache": {
                if (!CacheManager.loaded) {
                    Context context = getContext();
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.talsanix.best.intent.data.load.finished");
                    intentFilter.addAction("com.talsanix.best.intent.data.load.failed");
                    broadcastManager.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Unregisters itself before replying, so only the first of the two
                            // actions reaches the Result and a later broadcast cannot answer it a
                            // second time.
                            broadcastManager.unregisterReceiver(this);
                            result.success(true);
                        }
                    }, intentFilter);
                    // Both flags come from the same call arguments. See isUsingRestApi and
                    // isNewUser for how a bare Boolean argument sets both of them.
                    CacheManager.startLoad(context, isUsingRestApi(call), isNewUser(call));
                } else {
                    result.success(true);
                }
                break;
            }
            // Runs synchronously on the platform thread and answers true without checking
            // CacheManager.loaded.
            case "clearCache": {
                CacheManager.getInstance().clearCache();
                result.success(true);
                break;
            }
            // When nothing is cached yet, the load runs on a worker thread before the reply.
            // Later calls skip the load and serialize whatever is in memory.
            case "loadTasks": {
                if (!CacheManager.loaded) {
                    boolean useRest = isUsingRestApi(call);
                    boolean isNewUser = isNewUser(call);
                    // The load blocks on Tasks.await, which throws on the platform thread.
                    loadThenReply(() -> CacheManager.getInstance().loadTasks(useRest, isNewUser),
                            () -> putTasksResult(result, CacheManager.getInstance().getItems()));
                    break;
                }
                // The timing covers only the serialization of the in-memory items, since no load
                // happens on this path.
                long startTime = System.currentTimeMillis();
                putTasksResult(result, CacheManager.getInstance().getItems());
                AppLog.logMessage("CacheManager plugin loadTasks " + (System.currentTimeMillis() - startTime));
                break;
            }

            // Always runs on a worker thread, whatever CacheManager.loaded says. The start time is
            // taken here, so the logged duration includes thread start-up as well as the load.
            case "loadUserSettings": {
                boolean useRest = isUsingRestApi(call);
                long startTime = System.currentTimeMillis();
                new Thread(() -> loadUserSettings(useRest, startTime, result)).start();
                break;
            }
            // Same pattern as loadUserSettings, with the new-user flag passed on as well. The
            // reply posts a SyncStats map, or null when no stats are held.
            case "loadUserData": {
                boolean useRest = isUsingRestApi(call);
                boolean isNewUser = isNewUser(call);
                long startTime = System.currentTimeMillis();
                new Thread(() -> loadUserData(useRest, isNewUser, startTime, result)).start();
                break;
            }
            // Same split as loadTasks: when nothing is cached, loadProjects runs on a worker
            // thread before getProjects is serialized; otherwise memory is serialized right away.
            case "loadProjects": {
                if (!CacheManager.loaded) {
                    boolean useRest = isUsingRestApi(call);
                    boolean isNewUser = isNewUser(call);
                    // The load blocks on Tasks.await, which throws on the platform thread.
                    loadThenReply(() -> CacheManager.getInstance().loadProjects(useRest, isNewUser),
                            () -> putProjectsResult(result, CacheManager.getInstance().getProjects()));
                    break;
                }
                long startTime = System.currentTimeMillis();
                putProjectsResult(result, CacheManager.getInstance().getProjects());
                AppLog.logMessage("CacheManager plugin loadProjects " + (System.currentTimeMillis() - startTime));
                break;
            }
            // Same split as loadTasks, for labels through loadLabels and getLabels.
            case "loadLabels": {
                if (!CacheManager.loaded) {
                    boolean useRest = isUsingRestApi(call);
                    boolean isNewUser = isNewUser(call);
                    // The load blocks on Tasks.await, which throws on the platform thread.
                    loadThenReply(() -> CacheManager.getInstance().loadLabels(useRest, isNewUser),
                            () -> putLabelsResult(result, CacheManager.getInstance().getLabels()));
                    break;
                }
                long startTime = System.currentTimeMillis();
                putLabelsResult(result, CacheManager.getInstance().getLabels());
                AppLog.logMessage("CacheManager plugin loadLabels " + (System.currentTimeMillis() - startTime));
                break;
            }
            // Same split as loadTasks, for filters through loadFilters and getFilters.
            case "loadFilters": {
                if (!CacheManager.loaded) {
                    boolean useRest = isUsingRestApi(call);
                    boolean isNewUser = isNewUser(call);
                    // The load blocks on Tasks.await, which throws on the platform thread.
                    loadThenReply(() -> CacheManager.getInstance().loadFilters(useRest, isNewUser),
                            () -> putFiltersResult(result, CacheManager.getInstance().getFilters()));
                    break;
                }
                long startTime = System.currentTimeMillis();
                putFiltersResult(result, CacheManager.getInstance().getFilters());
                AppLog.logMessage("CacheManager plugin loadFilters " + (System.currentTimeMillis() - startTime));
                break;
            }
            case "loadCompletedTasks": {
                String projectId = null;
                AppLog.logMessage("call loadCompletedTasks " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                Map<String, Object> map = null;
                if (call.arguments instanceof Map) {
                    map = (Map<String, Object>) call.arguments;
                }
                if (map != null) {
                    // MapUtils.getString with a null default leaves the id null when the key is
                    // missing, which later switches project filtering off.
                    projectId = MapUtils.getString(map, "project_id", null);
                }
                long startTime = System.currentTimeMillis();
                // The reply callback answers the Result directly instead of posting through
                // mainHandler, unlike the activity-log path. A missing or non-map argument passes
                // a null project id, which answers every completed task.
                ItemFilter projectFilter = projectId == null ? null : new ItemFilter.ProjectFilter(projectId);
                // The filter is built once, before the query, and replyCompletedTasks applies it
                // to TaskStore's completed list after queryTasks finishes.
                TaskStore.getInstance().queryTasks(projectId, () -> replyCompletedTasks(result, startTime, projectFilter));
                break;
            }
            // When nothing is loaded, the filter cache is reloaded synchronously on the platform
            // thread before categories are read. The other loads move to a worker thread instead.
            case "loadCategories": {
                if (!CacheManager.loaded) {
                    CacheManager.getInstance().reloadFilterCache();
                }
                long startTime = System.currentTimeMillis();
                putCategoriesResult(result, CacheManager.getInstance().getCategories());
                AppLog.logMessage("CacheManager plugin loadCategories " + (System.currentTimeMillis() - startTime));
                break;
            }
            case "loadActivityLogs": {
                Date from = null;
                Date to = null;
                String projectId = null;
                // Stays -1 when the arguments are not a map or have no event_id. queryLogs
                // receives it unchanged.
                int eventId = -1;
                AppLog.logMessage("call loadActivityLogs " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                Map<String, Object> map = null;
                if (call.arguments instanceof Map) {
                    map = (Map<String, Object>) call.arguments;
                }
                if (map != null) {
                    long fromTime = MapUtils.getLong(map, "from_time", -1L);
                    // Only positive times become dates, so an absent key (read as -1), 0 or a
                    // negative value leaves the bound null. For example, from_time 1000 gives a
                    // Date one second after the epoch, while from_time 0 gives no lower bound.
                    if (fromTime > 0) from = new Date(fromTime);
                    long toTime = MapUtils.getLong(map, "to_time", -1L);
                    if (toTime > 0) to = new Date(toTime);
                    projectId = MapUtils.getString(map, "project_id", null);
                    eventId = MapUtils.getInt(map, "event_id", -1);
                }

                // replyActivityLogs runs when the query finishes, reads CacheManager's activity
                // logs and posts the reply through mainHandler. The REST flag follows the same
                // argument rules as the other loads, here read from the useRestApi key.
                ActivityLogManager.getInstance().queryLogs(from, to, projectId, eventId, isUsingRestApi(call),  () -> replyActivityLogs(result));
                break;
            }
            // Serves TaskRepeatCache's current contents directly, with no load step and no loaded
            // check.
            case "loadRepeats": {
                long startTime = System.currentTimeMillis();
                putRepeatsResult(result, TaskRepeatCache.getInstance().getAll());
                AppLog.logMessage("CacheManager plugin loadRepeats " + (System.currentTimeMillis() - startTime));
                break;
            }
            // A non-map argument, or a null from RecurringTask.fromMap, answers false and leaves
            // the cache untouched. Otherwise the repeat is put into the cache and the call answers
            // true.
            case "addRepeat": {
                AppLog.logMessage("call addRepeat " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                RecurringTask recurringTask = null;
                if (call.arguments instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) call.arguments;
                    recurringTask = RecurringTask.fromMap(map);
                }
                if (recurringTask != null) {
                    TaskRepeatCache.getInstance().put(recurringTask);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            // Same argument handling as addRepeat, but the parsed repeat goes to the cache's
            // update instead of put.
            case "updateRepeat": {
                AppLog.logMessage("call updateRepeat " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                RecurringTask recurringTask = null;
                if (call.arguments instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) call.arguments;
                    recurringTask = RecurringTask.fromMap(map);
                }
                if (recurringTask != null) {
                    TaskRepeatCache.getInstance().update(recurringTask);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "deleteRepeat": {
                AppLog.logMessage("call deleteRepeat " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                String id = null;
                // Unlike the other deletes, the id arrives as a bare String rather than inside a
                // list or map. Any other argument type answers false.
                if (call.arguments instanceof String) {
                    id = (String) call.arguments;
                }
                if (id != null) {
                    TaskRepeatCache.getInstance().remove(id);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            // The get calls serialize memory as it stands. They never load first and do not look
            // at CacheManager.loaded.
            case "getTasks": {
                putTasksResult(result, CacheManager.getInstance().getItems());
                break;
            }
            case "getProjects": {
                putProjectsResult(result, CacheManager.getInstance().getProjects());
                break;
            }
            case "getLabels": {
                putLabelsResult(result, CacheManager.getInstance().getLabels());
                break;
            }
            case "getFilters": {
                putFiltersResult(result, CacheManager.getInstance().getFilters());
                break;
            }
            case "getCategories": {
                putCategoriesResult(result, CacheManager.getInstance().getCategories());
                break;
            }
            // Reads the same CacheManager log list that replyActivityLogs uses, but without
            // running a query first.
            case "getActivityLogs": {
                putActivityLogsResult(result, CacheManager.getInstance().getActivityLogs());
                break;
            }
            // Only map arguments are read. The task key gives the main item, saved with recordLog,
            // and the repeatingTasks key gives extra items written straight to TaskStore. The
            // reply is false only when both are absent, for example an argument of just
            // {recordLog: true}. Otherwise the work moves to a worker thread and the reply comes
            // later through mainHandler.
            case "addTask": {
                AppLog.logMessage("call addTask " + call.arguments);
                Item task = null;
                boolean recordLog = false;
                ArrayList<Item> repeatingTasks = new ArrayList<>();
                if (call.arguments instanceof Map) {
                    if (call.hasArgument("task")) {
                        task = Item.fromMap((Map<String, Object>) call.argument("task"));
                    }
                    if (call.hasArgument("recordLog")) {
                        recordLog = (boolean) call.argument("recordLog");
                    }
                    if (call.hasArgument("repeatingTasks")) {
                        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) call.argument("repeatingTasks");
                        for (Map<String, Object> item : list) {
                            repeatingTasks.add(Item.fromMap(item));
                        }
                    }
                }
                if (task != null || !repeatingTasks.isEmpty()) {
                    startAddTasks(task, repeatingTasks, recordLog, result);
                } else {
                    result.success(false);
                }
                break;
            }
            case "completeTasks": {
                // Accepts either a map holding ids, recordLog and showToast, or a bare list of
                // ids, which means no log record and no toast. A map without an ids list yields
                // null from MapUtils, and the call then answers false.
                AppLog.logMessage("call completeTasks " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                ArrayList<String> ids = null;
                boolean recordLog = false;
                boolean showToast = false;
                if (call.arguments instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) call.arguments;
                    ids = MapUtils.getStringList(map, "ids", null);
                    recordLog = MapUtils.getBoolean(map, "recordLog", false);
                    showToast = MapUtils.getBoolean(map, "showToast", false);
                } else if (call.arguments instanceof ArrayList) {
                    ids = (ArrayList) call.arguments;
                }
                if (ids != null) {
                    CacheManager.getInstance().finishTasks(ids, recordLog);
                    if (showToast) {
                        // Shown only after finishTasks returns, using the binding's application
                        // context, on the platform thread that is handling the call.
                        Toast.makeText(getContext(), R.string.event_type_item_completed, Toast.LENGTH_LONG).show();
                    }
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "uncompletedTasks": {
                // Takes the same two argument shapes as completeTasks, without any toast. A bare
                // list always reopens without a log record.
                AppLog.logMessage("call uncompletedTasks " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                if (call.arguments instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) call.arguments;
                    ArrayList<String> ids = MapUtils.getStringList(map, "ids", null);
                    boolean recordLog = MapUtils.getBoolean(map, "recordLog", false);
                    CacheManager.getInstance().reopenTasks(ids, recordLog);
                    result.success(true);
                } else if (call.arguments instanceof ArrayList) {
                    CacheManager.getInstance().reopenTasks((ArrayList<String>) call.arguments, false);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "updateTasks": {
                AppLog.logMessage("call updateTasks " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                // Entries of the tasks list that are not maps are dropped, so a list holding one
                // map and one string updates a single task.
                ArrayList<Item> tasks = new ArrayList<>();
                ArrayList<Item> repeatingTasks = new ArrayList<>();
                if (call.arguments instanceof Map) {
                    if (call.hasArgument("tasks")) {
                        ArrayList<Object> list = (ArrayList<Object>) call.argument("tasks");
                        for (Object item : list) {
                            if (item instanceof Map) {
                                tasks.add(Item.fromMap((Map<String, Object>) item));
                            }
                        }
                    }
                    if (call.hasArgument("repeatingTasks")) {
                        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) call.argument("repeatingTasks");
                        for (Map<String, Object> item : list) {
                            repeatingTasks.add(Item.fromMap(item));
                        }
                    }
                    // The update always passes false for recordLog. The call answers true later
                    // from the worker thread, even when both lists are empty.
                    startUpdateTasks(tasks, repeatingTasks, false, result);
                } else {
                    result.success(false);
                }
                break;
            }
            case "updateUserSettings": {
                AppLog.logMessage("call updateUserSettings " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                // The settings are saved synchronously on the platform thread. Any non-map
                // argument answers false and saves nothing.
                if (call.arguments instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) call.arguments;
                    CacheManager.getInstance().saveSettings(Settings.fromMap(map));
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "updateUserData": {
                AppLog.logMessage("call updateUserData " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                // Same rule as updateUserSettings: a map is parsed into SyncStats and saved
                // synchronously, and anything else answers false.
                if (call.arguments instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) call.arguments;
                    CacheManager.getInstance().saveUserData(SyncStats.fromMap(map));
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "updateProjects": {
                AppLog.logMessage("call updateProjects " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                // Expects a bare list. Non-map entries are dropped, so a list of a string and one
                // project map updates one project. An empty list still reaches updateProjects and
                // answers true.
                if (call.arguments instanceof ArrayList) {
                    ArrayList<Object> list = (ArrayList<Object>) call.arguments;
                    ArrayList<Project> projects = new ArrayList<>();
                    for (Object item : list) {
                        if (item instanceof Map) {
                            projects.add(Project.fromMap((Map<String, Object>) item));
                        }
                    }
                    CacheManager.getInstance().updateProjects(projects);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "updateLabels": {
                AppLog.logMessage("call updateLabels " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                // Same list rules as updateProjects, with entries parsed as labels.
                if (call.arguments instanceof ArrayList) {
                    ArrayList<Object> list = (ArrayList<Object>) call.arguments;
                    ArrayList<Label> labels = new ArrayList<>();
                    for (Object item : list) {
                        if (item instanceof Map) {
                            labels.add(Label.fromMap((Map<String, Object>) item));
                        }
                    }
                    CacheManager.getInstance().updateLabels(labels);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "updateFilters": {
                AppLog.logMessage("call updateFilters " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                // Same list rules as updateProjects, with entries parsed as filters.
                if (call.arguments instanceof ArrayList) {
                    ArrayList<Object> list = (ArrayList<Object>) call.arguments;
                    ArrayList<Filter> filters = new ArrayList<>();
                    for (Object item : list) {
                        if (item instanceof Map) {
                            filters.add(Filter.fromMap((Map<String, Object>) item));
                        }
                    }
                    CacheManager.getInstance().updateFilters(filters);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "addProject": {
                AppLog.logMessage("call addProject " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                Project project = null;
                // A failed conversion or a non-map argument leaves the project null, so the call
                // answers false and nothing is saved.
                if (call.arguments instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) call.arguments;
                    project = Project.fromMap(map);
                }
                if (project != null) {
                    CacheManager.getInstance().saveProject(project);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "addLabel": {
                AppLog.logMessage("call addLabel " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                Label label = null;
                // Same null check as addProject, applied to the label parsed from the map.
                if (call.arguments instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) call.arguments;
                    label = Label.fromMap(map);
                }
                if (label != null) {
                    CacheManager.getInstance().saveLabel(label);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "addFilter": {
                AppLog.logMessage("call addFilter " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                Filter filter = null;
                // Same null check as addProject, applied to the filter parsed from the map.
                if (call.arguments instanceof Map) {
                    Map<String, Object> filterMap = (Map<String, Object>) call.arguments;
                    filter = Filter.fromMap(filterMap);
                }
                if (filter != null) {
                    CacheManager.getInstance().saveFilter(filter);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "deleteTasks": {
                AppLog.logMessage("call deleteTasks " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                // The map form carries ids, recordLog and showToast. The bare-list form below
                // deletes without a log record or toast.
                if (call.arguments instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) call.arguments;
                    ArrayList<String> ids = MapUtils.getStringList(map, "ids", null);
                    boolean recordLog = MapUtils.getBoolean(map, "recordLog", false);
                    boolean showToast = MapUtils.getBoolean(map, "showToast", false);
                    CacheManager.getInstance().deleteTasks(ids, recordLog);
                    if (showToast) {
                        Toast.makeText(getContext(), R.string.event_type_item_deleted, Toast.LENGTH_LONG).show();
                    }
                    result.success(true);
                } else if (call.arguments instanceof ArrayList) {
                    CacheManager.getInstance().deleteTasks((ArrayList<String>) call.arguments, false);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "deleteProjects": {
                AppLog.logMessage("call deleteProjects " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                if (call.arguments instanceof ArrayList) {
                    ArrayList<String> ids = (ArrayList<String>) call.arguments;
                    // Each project's tasks are cleared one project at a time before the whole
                    // project list is removed.
                    for (String id : ids) {
                        CacheManager.getInstance().removeProjectTasks(id);
                    }
                    CacheManager.getInstance().removeProjects(ids);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "deleteLabels": {
                AppLog.logMessage("call deleteLabels " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                if (call.arguments instanceof ArrayList) {
                    CacheManager.getInstance().removeLabels((ArrayList<String>) call.arguments);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "deleteFilters": {
                AppLog.logMessage("call deleteFilters " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                if (call.arguments instanceof ArrayList) {
                    CacheManager.getInstance().removeFilters((ArrayList<String>) call.arguments);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "addActivityLogs": {
                AppLog.logMessage("call addActivityLogs " + call.arguments + " , " + (call.arguments == null ? null : call.arguments.getClass()));
                if (call.arguments instanceof ArrayList) {
                    ArrayList<Object> list = (ArrayList<Object>) call.arguments;
                    ArrayList<SyncCommand> commands = new ArrayList<>();
                    // Non-map entries are skipped. The remaining maps become SyncCommand objects,
                    // which are saved in a single call.
                    for (Object item : list) {
                        if (item instanceof Map) {
                            commands.add(SyncCommand.fromMap((Map<String, Object>) item));
                        }
                    }
                    CacheManager.getInstance().saveActivityLogs(commands);
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            }
            case "listenDataChange": {
                AppLog.logMessage("call listenDataChange " + call.arguments);
                // The listener forwards each change list to Dart over the outgoing channel through
                // notifyDataChanged.
                CacheManager.getInstance().setListener(data -> notifyDataChanged(data));
                result.success(true);
                break;
            }
            case "setEnableSyncData": {
                AppLog.logMessage("call setEnableSyncData " + call.arguments);
                boolean enable = false;
                // Any argument that is not a Boolean, including null, leaves enable false and
                // turns syncing off.
                if (call.arguments instanceof Boolean) {
                    enable = (boolean) call.arguments;
                }
                CacheManager.getInstance().setOnline(enable);
                result.success(true);
                break;
            }
            case "syncData": {
                if (call.arguments instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) call.arguments;
                    if (map.containsKey("timeOutInMilliSec")) {
                        MapUtils.getLong(map, "timeOutInMilliSec", 5000L);
                    }
                }
                // Answers when CacheManager's database-ready task completes, with true only if it
                // succeeded. The reply passes through replyTaskCompletion, which posts it to the
                // main thread.
                CacheManager.getInstance().getDatabaseReadyTask().addOnCompleteListener(task ->
                        replyTaskCompletion(result, task));
                break;
            }
            case "initCache": {
                // The fast path answers true at once. Otherwise initCache runs on a worker thread,
                // and the reply then reports isCacheReady, so it can answer false if
                // initialisation did not make the cache ready.
                if (CacheManager.getInstance().isCacheReady()) {
                    result.success(true);
                } else {
                    new Thread(() -> replyCacheReady(result)).start();
                }
                break;
            }
            case "checkHaveDataNoneBackedUp": {
                // Replies whether some writes are still pending.
                result.success(CacheManager.getInstance().hasPendingWrites());
                break;
            }
        }
    }

    /**
     * Runs on the worker thread started for loadUserSettings. It loads the settings, reads them
     * and logs the milliseconds since the call arrived. Only the posted reply touches the Result,
     * on the main thread.
     */
    private void loadUserSettings(boolean useRest, long startTime, MethodChannel.Result result) {
        CacheManager.getInstance().loadSettings(useRest);
        Settings settings = CacheManager.getInstance().getSettings();
        AppLog.logMessage("CacheManager plugin loadUserSettings " + (System.currentTimeMillis() - startTime));
        mainHandler.post(() -> replyUserSettings(result, settings));
    }

    /**
     * Runs on the main thread through mainHandler. putUserSettingsResult answers null when there
     * are no settings.
     */
    private static void replyUserSettings(MethodChannel.Result result, Settings settings) {
        putUserSettingsResult(result, settings);
    }

    /**
     * Worker-thread body for loadUserData. It loads, reads the stats, logs the elapsed time and
     * then posts the reply to the main thread.
     */
    private void loadUserData(boolean useRest, boolean isNewUser, long startTime, MethodChannel.Result result) {
        CacheManager.getInstance().loadUserData(useRest, isNewUser);
        SyncStats syncStats = CacheManager.getInstance().getUserData();
        AppLog.logMessage("CacheManager plugin loadUserData " + (System.currentTimeMillis() - startTime));
        mainHandler.post(() -> replyUserData(result, syncStats));
    }

    /**
     * Main-thread reply for loadUserData. A null stats object answers null rather than an error.
     */
    private static void replyUserData(MethodChannel.Result result, SyncStats stats) {
        putUserDataResult(result, stats);
    }

    /**
     * Runs a load on a worker thread, since it blocks on Tasks.await, then posts the reply to the
     * main thread, also when the load fails.
     */
    private void loadThenReply(Runnable load, Runnable reply) {
        new Thread(() -> {
            try {
                load.run();
            } catch (Throwable t) {
                AppLog.logMessage("CacheManager plugin load error " + t.getMessage());
            }
            mainHandler.post(reply);
        }).start();
    }

    /**
     * Called when TaskStore.queryTasks finishes and answers the Result on that callback's thread.
     * It keeps the completed tasks the filter matches, or every one when the filter is null. For
     * example, 5 completed tasks of which 2 belong to the given project answer a 2-element list.
     */
    private static void replyCompletedTasks(MethodChannel.Result result, long startTime, ItemFilter projectFilter) {
        List<Item> tasks = new ArrayList<>();
        for (Item task : TaskStore.getInstance().getCompletedTasks()) {
            if (projectFilter == null || projectFilter.matches(task)) {
                tasks.add(task);
            }
        }
        putTasksResult(result, tasks);
        AppLog.logMessage("CacheManager plugin loadCompletedTasks " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Reads the log list on the callback's thread, then hands that reference to the main thread,
     * where it is serialized.
     */
    private void replyActivityLogs(MethodChannel.Result result) {
        List<SyncCommand> logs = CacheManager.getInstance().getActivityLogs();
        mainHandler.post(() -> postActivityLogs(result, logs));
    }

    private static void postActivityLogs(MethodChannel.Result result, List<SyncCommand> logs) {
        putActivityLogsResult(result, logs);
    }

    /**
     * Invokes onDataChanged on the outgoing channel with the raw list the cache listener supplied.
     * The Dart side receives it as the call's arguments.
     */
    private void notifyDataChanged(List changeList) {
        channel.invokeMethod("onDataChanged", changeList);
    }

    /**
     * Called by the Task completion listener. Posting through mainHandler keeps the Result call on
     * the main thread.
     */
    private void replyTaskCompletion(MethodChannel.Result result, Task<Void> task) {
        mainHandler.post(() -> replyTaskResult(result, task));
    }

    private static void replyTaskResult(MethodChannel.Result result, Task<Void> task) {
        result.success(task.isSuccessful());
    }

    /**
     * The blocking initCache runs on the worker thread. The readiness check in the reply runs
     * afterwards on the main thread.
     */
    private void replyCacheReady(MethodChannel.Result result) {
        CacheManager.getInstance().initCache();
        mainHandler.post(() -> replyCacheInitialized(result));
    }

    private static void replyCacheInitialized(MethodChannel.Result result) {
        result.success(CacheManager.getInstance().isCacheReady());
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {

    }

    /**
     * Adding the plugin to the engine's registry makes the engine call onAttachedToEngine, which
     * creates the channels and mainHandler. The instance is returned to the caller.
     */
    public static CacheManagerPlugin register(FlutterEngine flutterEngine) {
        CacheManagerPlugin plugin = new CacheManagerPlugin();
        flutterEngine.getPlugins().add(plugin);
        return plugin;
    }

    /**
     * Converts each item with toMapWithId into a list. A null map for any item throws inside the
     * try, so the whole call answers error -1 instead of a partial list. With three tasks whose
     * second conversion returns null, Dart gets an error, not one map. An exception from a
     * conversion ends the same way.
     */
    private static void putTasksResult(MethodChannel.Result result, List<Item> tasks) {
        try {
            ArrayList<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < tasks.size(); i++) {
                Map<String, Object> data = tasks.get(i).toMapWithId();
                if (data != null) {
                    list.add(data);
                } else {
                    throw new Exception("putItemsResult data invalid");
                }
            }
            result.success(list);
        } catch (Throwable e) {
            AppLog.logMessage("putItemsResult error : " + e.getMessage());
            result.error("-1", "error", null);
        }
    }

    /**
     * A null settings object answers success(null), not an error. Only an exception from toMap
     * gives error -1.
     */
    private static void putUserSettingsResult(MethodChannel.Result result, Settings settings) {
        try {
            if (settings == null) {
                result.success(null);
            } else {
                result.success(settings.toMap());
            }
        } catch (Throwable e) {
            AppLog.logMessage("putUserSettingsResult error : " + e.getMessage());
            result.error("-1", "error", null);
        }
    }

    /**
     * Same null handling as putUserSettingsResult, for the sync stats map.
     */
    private static void putUserDataResult(MethodChannel.Result result, SyncStats stats) {
        try {
            if (stats == null) {
                result.success(null);
            } else {
                result.success(stats.toMap());
            }
        } catch (Throwable e) {
            AppLog.logMessage("putUserDataResult error : " + e.getMessage());
            result.error("-1", "error", null);
        }
    }

    /**
     * Same all-or-error rule as putTasksResult: one null project map fails the whole reply with
     * -1.
     */
    private static void putProjectsResult(MethodChannel.Result result, List<Project> projects) {
        try {
            ArrayList<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < projects.size(); i++) {
                Map<String, Object> data = projects.get(i).toMapWithId();
                if (data != null) {
                    list.add(data);
                } else {
                    throw new Exception("putProjectsResult data invalid");
                }
            }
            result.success(list);
        } catch (Throwable e) {
            AppLog.logMessage("putProjectsResult error : " + e.getMessage());
            result.error("-1", "error", null);
        }
    }

    /**
     * Same all-or-error rule as putTasksResult, applied to labels.
     */
    private static void putLabelsResult(MethodChannel.Result result, List<Label> labels) {
        try {
            ArrayList<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < labels.size(); i++) {
                Map<String, Object> data = labels.get(i).toMapWithId();
                if (data != null) {
                    list.add(data);
                } else {
                    throw new Exception("putLabelsResult data invalid");
                }
            }
            result.success(list);
        } catch (Throwable e) {
            AppLog.logMessage("putLabelsResult error : " + e.getMessage());
            result.error("-1", "error", null);
        }
    }

    /**
     * Same all-or-error rule as putTasksResult, applied to filters.
     */
    private static void putFiltersResult(MethodChannel.Result result, List<Filter> filters) {
        try {
            ArrayList<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < filters.size(); i++) {
                Map<String, Object> data = filters.get(i).toMapWithId();
                if (data != null) {
                    list.add(data);
                } else {
                    throw new Exception("putFiltersResult data invalid");
                }
            }
            result.success(list);
        } catch (Throwable e) {
            AppLog.logMessage("putFiltersResult error : " + e.getMessage());
            result.error("-1", "error", null);
        }
    }

    /**
     * Same all-or-error rule as putTasksResult, applied to categories.
     */
    private static void putCategoriesResult(MethodChannel.Result result, List<Category> categories) {
        try {
            ArrayList<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                Map<String, Object> data = categories.get(i).toMapWithId();
                if (data != null) {
                    list.add(data);
                } else {
                    throw new Exception("putCategoriesResult data invalid");
                }
            }
            result.success(list);
        } catch (Throwable e) {
            AppLog.logMessage("putCategoriesResult error : " + e.getMessage());
            result.error("-1", "error", null);
        }
    }

    /**
     * Same all-or-error rule, but each log is converted with toMap rather than the id variant the
     * other lists use.
     */
    private static void putActivityLogsResult(MethodChannel.Result result, List<SyncCommand> logs) {
        try {
            ArrayList<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < logs.size(); i++) {
                Map<String, Object> data = logs.get(i).toMap();
                if (data != null) {
                    list.add(data);
                } else {
                    throw new Exception("putActivityLogsResult data invalid");
                }
            }
            result.success(list);
        } catch (Throwable e) {
            AppLog.logMessage("putActivityLogsResult error : " + e.getMessage());
            result.error("-1", "error", null);
        }
    }

    /**
     * Same all-or-error rule as putTasksResult, applied to TaskRepeatCache entries.
     */
    private static void putRepeatsResult(MethodChannel.Result result, List<RecurringTask> repeats) {
        try {
            ArrayList<Map<String, Object>> list = new ArrayList<>();
            for (int i = 0; i < repeats.size(); i++) {
                Map<String, Object> data = repeats.get(i).toMapWithId();
                if (data != null) {
                    list.add(data);
                } else {
                    throw new Exception("putRepeatsResult data invalid");
                }
            }
            result.success(list);
        } catch (Throwable e) {
            AppLog.logMessage("putRepeatsResult error : " + e.getMessage());
            result.error("-1", "error", null);
        }
    }

    /**
     * A map argument supplies useRestApi when that key is present. A bare Boolean argument is
     * itself the flag, and anything else gives false. Since isNewUser reads a bare Boolean the
     * same way, a call whose argument is just true reports both useRest and isNewUser as true.
     */
    private static boolean isUsingRestApi(MethodCall call) {
        boolean useRest = false;
        if (call.arguments instanceof Map) {
            useRest = call.hasArgument("useRestApi") ? (boolean) call.argument("useRestApi") : false;
        } else if (call.arguments instanceof Boolean) {
            useRest = (boolean) call.arguments;
        }
        return useRest;
    }

    /**
     * Mirrors isUsingRestApi, using the isNewUser key, with the same fallbacks.
     */
    private static boolean isNewUser(MethodCall call) {
        boolean isNewUser = false;
        if (call.arguments instanceof Map) {
            isNewUser = call.hasArgument("isNewUser") ? (boolean) call.argument("isNewUser") : false;
        } else if (call.arguments instanceof Boolean) {
            isNewUser = (boolean) call.arguments;
        }
        return isNewUser;
    }

    /**
     * Moves the save off the platform thread. addTasks posts the reply once both stores have been
     * written.
     */
    private void startAddTasks(Item task, ArrayList<Item> repeatingTasks, boolean recordLog, MethodChannel.Result result) {
        new Thread(() -> addTasks(task, recordLog, repeatingTasks, result)).start();
    }

    /**
     * The main task is saved through CacheManager with recordLog. Repeating items go straight to
     * TaskStore with false. The reply is true whenever this method completes.
     */
    private void addTasks(Item task, boolean recordLog, ArrayList repeatingTasks, MethodChannel.Result result) {
        if (task != null) {
            CacheManager.getInstance().saveTask(task, recordLog);
        }
        if (repeatingTasks != null && !repeatingTasks.isEmpty()) {
            TaskStore.getInstance().addTasks(repeatingTasks, false);
        }
        mainHandler.post(() -> replySuccess(result));
    }

    private static void replySuccess(MethodChannel.Result result) {
        result.success(true);
    }

    /**
     * Runs updateTasks on a new thread. The reply comes from there through mainHandler.
     */
    private void startUpdateTasks(List<Item> tasks, ArrayList<Item> repeatingTasks, boolean recordLog, MethodChannel.Result result) {
        new Thread(() -> updateTasks(tasks, repeatingTasks, result)).start();
    }

    /**
     * CacheManager applies the task updates first. Then repeating items are added to TaskStore
     * with false, as in addTasks, and the reply is posted to the main thread.
     */
    private void updateTasks(List tasks, ArrayList repeatingTasks, MethodChannel.Result result) {
        CacheManager.getInstance().updateTasks(tasks);
        if (repeatingTasks != null && !repeatingTasks.isEmpty()) {
            TaskStore.getInstance().addTasks(repeatingTasks, false);
        }
        mainHandler.post(() -> replyTrue(result));
    }

    private static void replyTrue(MethodChannel.Result result) {
        result.success(true);
    }

    /**
     * Stores the binding and builds both channels. This must complete before any call that posts
     * through mainHandler or needs a context.
     */
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.pluginBinding = binding;
        // Outgoing events use this channel; incoming calls are handled on a second channel with the default codec.
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "plugins.flutter.io/todo_cache_manager_plugin", StandardMethodCodec.INSTANCE);
        new MethodChannel(binding.getBinaryMessenger(), "plugins.flutter.io/todo_cache_manager_plugin").setMethodCallHandler(this);
        // Bound to the main looper, so posted replies run on the platform thread whichever worker
        // posts them.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the application context, not an activity's. It needs the plugin attached, because
     * pluginBinding is set only in onAttachedToEngine.
     */
    private Context getContext() {
        return pluginBinding.getApplicationContext();
    }
}
