package com.talsanix.best.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.talsanix.best.core.logging.AppLog;

class WidgetUpdateScheduler {

    private Context context;
    private Bundle extras;
    /**
     * A single shared instance, created lazily under the class lock in getInstance.
     */
    private static volatile WidgetUpdateScheduler instance;
    private Thread thread;

    private WidgetUpdateScheduler() {
        super();
    }

    public static synchronized WidgetUpdateScheduler getInstance() {
        if (instance == null) {
            instance = new WidgetUpdateScheduler();
        }
        return instance;
    }

    // Requests arriving while an update is pending only replace its context and extras.
    public synchronized void schedule(Context context, Bundle extras) {
        AppLog.logMessage("ScheduleUpdateAppWidgetTask schedule " + extras);
        this.context = context;
        this.extras = extras;
        if (thread == null) {
            thread = new Thread(() -> runAfterDelay());
            thread.start();
        }
    }

    private void runAfterDelay() {
        try {
            // Calls arriving during this wait only overwrite context and extras, so a burst of
            // requests becomes one update carrying the last extras.
            Thread.sleep(500);
            // Cleared before the update reads context and extras, so a schedule call from here on
            // starts a new run.
            synchronized (this) {
                thread = null;
            }
            performUpdate();
        } catch (Throwable e) {
        }
        synchronized (this) {
            // Clears the field only if it still refers to this thread, so a run started by a newer
            // schedule call is left alone; any Throwable from the wait or the update is swallowed
            // above.
            if (thread == Thread.currentThread()) thread = null;
        }
    }

    private void performUpdate() {
        AppLog.logMessage("ScheduleUpdateAppWidgetTask internalPerform " + extras);
        ComponentName todoAppWidget;
        todoAppWidget = new ComponentName(context, TodoAppWidgetProvider.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every widget id of this provider gets the same extras, so one forced request forces all
        // widgets.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(todoAppWidget);

        if (appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                Context current = context;
                TodoAppWidgetProvider.updateWidget(current, AppWidgetManager.getInstance(current), appWidgetId, extras);
            }
        }
    }

}
