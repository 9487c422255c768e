/*
 * On boot completion, restores the stored task reminders through NotificationScheduler when the
 * Flutter preference local_notifications_enabled is true.
 */
package com.talsanix.best.plugins.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.plugins.preferences.FlutterPrefs;

public class LocalReminderBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLog.logMessage("LocalReminderBootReceiver rebooted");

        if (action != null)
        {
            if (action.equals(Intent.ACTION_BOOT_COMPLETED))
            {
                FlutterPrefs prefs = new FlutterPrefs(context);
                boolean enabled = prefs.getBoolean("local_notifications_enabled", false);
                // Unlike the daily notification boot receiver, this one needs no stored time; the
                // flag defaults to false when it is missing.
                if(enabled) {
                    NotificationScheduler.restoreLocalReminders(context);
                }
            }
        }
    }
}
