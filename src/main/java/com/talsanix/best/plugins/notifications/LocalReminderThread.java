/*
 * Handles one reminder alarm for one task, identified by the task key and the reminder time it was
 * scheduled for. It first checks that this time is still listed in the comma-joined entry for that
 * key in "local_reminder_pref", so times removed by NotificationScheduler end the run at once.
 * When the user is logged in, it loads the cache if needed and looks the task up. It posts a
 * notification only if one of the task's reminders lands on today, and only then removes the time
 * from the stored list.
 */
package com.talsanix.best.plugins.notifications;

import android.content.Context;

import com.talsanix.best.R;
import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.appwidget.palette.ItemColors;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.core.common.PrefsWrapper;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.model.Item;
import com.talsanix.best.core.model.Reminder;
import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.plugins.preferences.FlutterPrefs;
import com.talsanix.best.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class LocalReminderThread extends Thread {

    private Context context;
    private String key;
    private long time;
    private final PrefsWrapper preferences;

    LocalReminderThread(Context context, String key, long time) {

        this.context = context;
        this.key = key;
        this.time = time;

        // Reads the same "local_reminder_pref" store that NotificationScheduler writes when
        // reminders are scheduled, cancelled or delivered.
        preferences = new PrefsWrapper(context, "local_reminder_pref");
    }

    @Override
    public void run() {

        AppLog.logMessage("LocalReminderThread run " + Thread.currentThread());

        // Process only the reminder scheduled.
        if (!isReminderScheduled()) {
            AppLog.logMessage("LocalReminderThread " + key + " , " + time + " has removed");
            return;
        }

        try {

            boolean isLogged = AuthManager.getInstance().isLoggedIn();
            if (!isLogged) {
                return;
            }

            // Make sure the cache is loaded
            if (!CacheManager.loaded) {
                CacheManager.getInstance().initCache();
                CacheManager.getInstance().syncAll(false, false);
            }

            // findTask may give null for a task that no longer exists, and shouldShowReminder then
            // returns false, so nothing is shown.
            Item reminderItem = CacheManager.getInstance().findTask(key);

            // Check due date for reminder item
            boolean showReminder = shouldShowReminder(reminderItem);
            if (showReminder) {

                FlutterPrefs flutterPrefs = new FlutterPrefs(context);

                int color;

                int themeId = flutterPrefs.getInt("theme_id", 0);
                if (themeId >= ItemColors.COLORS.length || themeId < 0)
                    themeId = 0;

                color = ItemColors.COLORS[themeId];
                // reminderItem is non-null here because shouldShowReminder returns true only for a
                // non-null item with a due date.
                String title = reminderItem.getTitle();

                AppLog.logMessage("show reminder task: " + title);
                String titleNotification = context.getString(R.string.reminder_due_task_title);

                // The tap payload selects the task's own category id, unlike the fixed ids used by
                // the daily notifications.
                NotificationScheduler.showNotification(context, titleNotification, title, color, NotificationScheduler.buildSelectionPayload(new Selection.ItemSelection(reminderItem.getCategoryId())));

                // Remove reminder time in preference
                NotificationScheduler.removeReminderTime(context, key, time);
            }

        } catch (Throwable ex) {

            ex.printStackTrace();
            AppLog.logMessage("LocalReminderThread run error : " + ex.getMessage());
        }
    }

    /**
     * Check reminder scheduled.
     */
    boolean isReminderScheduled() {

        boolean isReminderScheduled = false;

        // A missing key yields "", and "".split(",") gives one empty string, which never matches a
        // number, so the method returns false.
        String strJoinedReminderTimes = preferences.getString(key, "");

        String[] arrReminderTimes = strJoinedReminderTimes.split(",");
        for (String reminderTime : arrReminderTimes) {
            // Matching is on exact decimal text: stored "1700,1800" with time 1800 returns true,
            // but a stored " 1800" with a space would not match.
            if (reminderTime.equals(String.valueOf(time))) {
                isReminderScheduled = true;
                break;
            }
        }

        return isReminderScheduled;
    }

    /**
     * Check due date for reminder item
     */
    boolean shouldShowReminder(Item reminderItem) {

        boolean showReminder = false;

        // A null item, a null due object or a null due date all give false without looking at
        // reminders.
        if (reminderItem != null && reminderItem.due != null && reminderItem.due.getDate() != null) {

            Date date = reminderItem.due.getDate();
            for (Reminder reminder : reminderItem.getReminders()) {
                // A new Calendar is built for each reminder so that one reminder's day shift does
                // not carry over to the next. For example, a due date on the 10th with numDayEarly
                // 2 is tested as the 8th.
                Calendar dueDate = Calendar.getInstance();
                dueDate.setTime(date);
                dueDate.add(Calendar.DAY_OF_MONTH, -reminder.numDayEarly);
                if (DateUtils.isToday(dueDate.getTime())) {
                    showReminder = true;
                    break;
                }
            }
        }

        return showReminder;
    }
}
