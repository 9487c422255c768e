/*
 * When the device finishes booting, this sets up the daily local notifications again through
 * NotificationScheduler, using the enabled flag and the time of day that Flutter saved in shared
 * preferences, which it reads through FlutterPrefs.
 */
package com.talsanix.best.plugins.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.plugins.preferences.FlutterPrefs;

public class LocalNotificationBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.logMessage("LocalNotificationBootReceiver rebooted");

        if (action != null)
        {
            if (action.equals(Intent.ACTION_BOOT_COMPLETED))
            {
                FlutterPrefs prefs = new FlutterPrefs(context);
                boolean enabled = prefs.getBoolean("local_notifications_enabled", false);
                int timeOfDay = prefs.getInt("local_notifications_time", -1);
                // Both values are required; the -1 default means no time was saved, and in that
                // case nothing is scheduled.
                if(enabled && timeOfDay >= 0) {
                    NotificationScheduler.scheduleLocalNotifications(context, timeOfDay);
                }
            }
        }
    }
}
