/*
 * Attaches click handlers to widget views: each click becomes a broadcast PendingIntent aimed at
 * receiverClass, carrying the widget id and, when non-zero, a menu item id.
 */
package com.talsanix.best.appwidget.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

public class WidgetClickBinder {

    // Each click intent gets its own request code so the pending intents don't replace each other
    public static volatile int requestCounter = (int) Calendar.getInstance().getTimeInMillis();

    public final Context context;
    public final Class<?> receiverClass;
    public final int appWidgetId;

    public WidgetClickBinder(Context context, Class<?> receiverClass, int appWidgetId) {
        this.context = context;
        this.receiverClass = receiverClass;
        this.appWidgetId = appWidgetId;
    }

    public final void setClickIntent(RemoteViews views, int viewId, String action, int itemId) {

        Log.d("flutter", "setOnClickListener " + itemId);

        Intent intent = new Intent(action, null, context, receiverClass);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // An itemId of 0 means no menu item, so the receiver gets no menu_item_id extra.
        if (itemId != 0)
            intent.putExtra("menu_item_id", itemId);

        // Reads the shared counter, then increments it. The counter starts from the current time
        // in milliseconds truncated to int, so request codes can be negative.
        int requestCode = requestCounter++;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        views.setOnClickPendingIntent(viewId, pendingIntent);
    }
}
