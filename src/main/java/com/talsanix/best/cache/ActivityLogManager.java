/*
 * Process-wide access point for stored activity log entries. It is a lazily created singleton
 * bound to GIDApplication.instance, and it forwards saving, reading, clearing and time-range
 * queries to an ActivityLogCacheDatabase named task_activity_logs.
 */
package com.talsanix.best.cache;

import android.content.Context;

import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.model.SyncCommand;

import java.util.Date;
import java.util.List;

public class ActivityLogManager {

    private static volatile ActivityLogManager instance;

    private Context context;
    private com.talsanix.best.cache2.ActivityLogCache logStore;

    /**
     * Synchronized so that concurrent first calls build only one instance; the manager keeps
     * whatever GIDApplication.instance held at that first call.
     */
    public static synchronized ActivityLogManager getInstance() {
        if (instance == null)
            instance = new ActivityLogManager(GIDApplication.instance);

        return instance;
    }

    private ActivityLogManager(Context appContext) {
        this.context = appContext;
        logStore = new com.talsanix.best.cache2.ActivityLogCacheDatabase(appContext, "task_activity_logs");
    }

    /**
     * The project and event-type filters are handed to the store. Results arrive through handler,
     * not as a return value.
     */
    public void queryLogs(Date minTime, Date maxTime, String projectId, int eventType, boolean useRest, CompletionListener handler) {
        logStore.load(minTime, maxTime, projectId, eventType, useRest, handler);
    }

    public void saveLogs(List<SyncCommand> logs) {
        logStore.replaceAll(logs);
    }

    public List<SyncCommand> loadLogs() {
        return logStore.getItems();
    }

    public void clearLogs() {
        logStore.clear();
    }
}
