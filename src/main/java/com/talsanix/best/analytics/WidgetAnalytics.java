package com.talsanix.best.analytics;

import com.talsanix.best.appwidget.TodoAppWidgetProvider;
import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.cache.TaskStore;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.model.Item;
import com.talsanix.best.core.model.SyncStats;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.util.MapUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetAnalytics {
    /**
     * Created when the class loads, so GIDApplication.instance must already be set for the
     * FirebaseAnalytics lookup in the constructor.
     */
    public static WidgetAnalytics instance = new WidgetAnalytics();

    private FirebaseAnalytics firebaseAnalytics;

    private WidgetAnalytics() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(GIDApplication.instance);
    }

    public void logCurrentPage(Selection selection) {
        try {
            String category = pageCategory(selection);
            if (category == null) return;

            setUserProperty("current_page_widget", category);
        } catch (Throwable ignore) {
        }
    }

    public void logWidgetCreated() {
        try {
            // While no widgets are reported, first_create_widget is logged before create_widget,
            // so the first creation produces two events.
            if (TodoAppWidgetProvider.getWidgetCount() == 0)
                logMapEvent("first_create_widget", null);

            logMapEvent("create_widget", null);
        } catch (Throwable ignore) {
        }
    }

    public void logWidgetRemoved() {
        // Unlike the neighbouring methods this has no try block, so any exception from logging
        // reaches the caller.
        logMapEvent("remove_widget", null);
    }

    public void logWidgetOpen(String type, Selection selection) {
        try {
            String category = pageCategory(selection);
            if (category == null) return;

            // The first-open event fires once because markFirstOpenDone runs right after it. If
            // logging throws first, the mark is not set and the next open tries again.
            if (TodoAppWidgetProvider.isFirstOpen()) {
                Map<String, Object> params = new HashMap<>();
                params.put("type", type);
                params.put("page", category);

                logMapEvent("first_open_widget", params);

                TodoAppWidgetProvider.markFirstOpenDone();
            }

            // Only "edit" and "add" lead to a further event; any other type can at most produce
            // the first-open event.
            if ("edit".equals(type))
                logEditTaskOpened(category);
            else if ("add".equals(type))
                logCreateTaskOpened(category);
        } catch (Throwable ignore) {
        }
    }

    public void logCreateTaskOpened(String page) {
        if (page == null) return;

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("page", page);

            logMapEvent("open_widget_create_task", params);
        } catch (Throwable ignore) {
        }
    }

    public void logEditTaskOpened(String page) {
        if (page == null) return;

        try {
            Map<String, Object> params = new HashMap<>();
            params.put("page", page);

            logMapEvent("open_widget_edit_task", params);
        } catch (Throwable ignore) {
        }
    }

    public void finishTaskAsync(String taskId) {
        // Starts a new thread on each call; finishTask is synchronized, so overlapping calls run
        // one after another.
        new Thread(() -> finishTask(taskId)).start();
    }

    private synchronized void finishTask(String taskId) {
        try {
            if (!AuthManager.getInstance().isLoggedIn()) return;

            // With a cold cache, it is initialised, synced and its user data loaded, in that
            // order, before the lookup below reads both the cache items and the user stats.
            if (!CacheManager.loaded) {
                CacheManager.getInstance().initCache();
                CacheManager.getInstance().syncAll(false, false);
                CacheManager.getInstance().loadUserData(false, false);
            }

            Item task = null;
            // The widget completes the task meanwhile, which moves it to the completed set.
            List<Item> tasks = new ArrayList<>(CacheManager.getInstance().getItems());
            tasks.addAll(TaskStore.getInstance().getCompletedTasks());
            for (Item itemTask : tasks) {
                if (itemTask.getId().equals(taskId)) {
                    task = itemTask;
                    break;
                }
            }
            if (task == null) return;
            // Tutorial tasks, and a missing stats record just below, end the method without any
            // event.
            if (task.tutorial) return;

            SyncStats stats = CacheManager.getInstance().getUserData();
            if (stats == null) return;

            Map<String, Object> eventParameters = taskParams(task);

            //analytics
            if (stats.taskFinished == 0) {
                // The choice is made while the stored count is still unchanged. For example, a
                // count of 0 logs finish_first_task and finish_task and saves 1, while a count of
                // 3 logs only finish_task and saves 4.
                logMapEvent("finish_first_task", eventParameters);
            }
            logMapEvent("finish_task", eventParameters);

            Map<String, Object> partial = new HashMap<>();
            // Only the task_finished key goes into the partial map, and the in-memory stats object
            // is raised in the same expression.
            partial.put("task_finished", stats.taskFinished = stats.taskFinished + 1);
            CacheManager.getInstance().saveUserData(SyncStats.fromMap(partial));
        } catch (Throwable ignore) {
        }
    }

    public void setUserProperty(String name, String value) {
        firebaseAnalytics.setUserProperty(name, value);
    }

    public void logMapEvent(String name, Map<String, Object> parameters) {
        firebaseAnalytics.logEvent(name, MapUtils.toBundle(parameters));
    }

    /**
     * Sets schedule to "custom" when the task has a due date and "no" otherwise. Priority is
     * shifted up by one, so priorityId 0 becomes 1, and category is the snake-cased id of the
     * task's category.
     */
    private Map<String, Object> taskParams(Item task) {
        Map<String, Object> eventParameters = new HashMap<>();

        String scheduledState = task.due != null && task.due.getDate() != null ? "custom" : "no";
        eventParameters.put("category", toSnakeCase(CacheManager.getInstance().getCategory(task.getCategoryId()).id));
        eventParameters.put("task_id", task.getId());
        eventParameters.put("schedule", scheduledState);
        eventParameters.put("place", "widget");
        eventParameters.put("priority", task.priorityId + 1);
        eventParameters.put("labels_count", task.getLabelIds().size());

        return eventParameters;
    }

    private static String toSnakeCase(String text) {
        // Collapses each run of whitespace into one underscore and then lowercases, e.g. "Home
        // Chores" becomes "home_chores".
        return text.replaceAll("\\s+", "_").toLowerCase();
    }

    /**
     * Returns null while the cache is unloaded or for a Selection subtype not listed, and callers
     * treat null as "log nothing". An ItemSelection's id is looked up as a category id and
     * prefixed, e.g. a category whose id is "Work" gives "category_work"; the other three kinds
     * map to fixed labels.
     */
    private String pageCategory(Selection selection) {
        if (!CacheManager.loaded) return null;

        String category;
        if (selection instanceof Selection.ItemSelection) {
            String categoryId = selection.getId();
            category = "category_" + toSnakeCase(CacheManager.getInstance().getCategory(categoryId).id);
        } else if (selection instanceof Selection.ListSelection) {
            category = "project";
        } else if (selection instanceof Selection.FolderSelection) {
            category = "label";
        } else if (selection instanceof Selection.TagSelection) {
            category = "filter";
        } else {
            category = null;
        }
        return category;
    }

}
