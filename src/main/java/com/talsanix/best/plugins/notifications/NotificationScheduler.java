/*
 * Static helpers that drive the app's local notifications, reminders and daily sync through
 * AlarmManager and the Flutter local notifications plugin. The daily notification alarm uses
 * broadcast request code 0 and the daily sync alarm uses code 1, each repeating daily from a
 * chosen minute of the day. Reminder alarms use code 2 and a per-time action, and their future
 * times are also kept as a comma-joined string per task id in "local_reminder_pref".
 * LocalReminderThread reads that string and stops when its time is no longer listed. Methods that
 * return a Task run one at a time on a single-thread executor.
 */
package com.talsanix.best.plugins.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dexterous.flutterlocalnotifications.FlutterLocalNotificationsPlugin;
import com.dexterous.flutterlocalnotifications.NotificationStyle;
import com.dexterous.flutterlocalnotifications.models.NotificationChannelAction;
import com.dexterous.flutterlocalnotifications.models.NotificationDetails;
import com.dexterous.flutterlocalnotifications.models.styles.BigTextStyleInformation;
import com.talsanix.best.core.common.PrefsWrapper;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.logging.AppLog;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NotificationScheduler {

    /**
     * Runs the Task-returning methods below on one thread, in the order they were asked for, so a
     * cancel after a schedule for the same task runs after it. Work never runs on the caller's
     * thread.
     */
    static ExecutorService executor = Executors.newFixedThreadPool(1);


    /**
     * Show a notification through the flutter local notifications plugin.
     */
    public static void showNotification(Context context, String title, String content, Integer color, String strJSON) {

        try {

            NotificationDetails notification = new NotificationDetails();

            // A fixed id of 0 means each new notification replaces the previous one with the same
            // id, and cancelLocalNotifications clears it by that id.
            notification.id = 0;
            notification.title = title;
            notification.body = content;
            notification.payload = strJSON;

            notification.channelId = "TaskPlanner.Example";
            notification.channelName = "TaskPlanner.Example";
            notification.channelDescription = "TaskPlanner.Example";
            notification.priority = NotificationCompat.PRIORITY_DEFAULT;
            notification.importance = NotificationManagerCompat.IMPORTANCE_DEFAULT;
            notification.style = NotificationStyle.BigText;
            // The big-text style repeats the body and title so the full message shows when the
            // notification is expanded.
            notification.styleInformation = new BigTextStyleInformation(false, false, notification.body, false, notification.title, false, null, false);
            notification.groupAlertBehavior = NotificationCompat.GROUP_ALERT_ALL;

            notification.playSound = true;
            notification.enableVibration = true;
            notification.autoCancel = true;
            notification.showWhen = true;
            notification.channelShowBadge = true;
            notification.showProgress = false;

            notification.maxProgress = 0;
            notification.progress = 0;
            notification.indeterminate = false;
            notification.channelAction = NotificationChannelAction.CreateIfNotExists;
            notification.enableLights = false;

            // When color is null, the field keeps whatever default NotificationDetails gives it.
            if (color != null) {
                notification.color = color;
            }

            // The plugin's showNotification is private, so call it via reflection
            Method method = FlutterLocalNotificationsPlugin.class.getDeclaredMethod("showNotification", Context.class, NotificationDetails.class);
            method.setAccessible(true);
            // Invoking with a null target works only because the looked-up method is static. Any
            // reflection or plugin failure lands in the catch below and is only logged, so callers
            // cannot tell whether the notification was shown.
            method.invoke(null, context, notification);
            method.setAccessible(false);

        } catch (Throwable ex) {

            AppLog.logMessage("FlutterNotificationsBridge showNotification error : " + ex.getMessage());
        }
    }

    /**
     * Schedule local notifications.
     */
    public static void scheduleLocalNotifications(Context context, int selectedTimeOfDay) {

        // The minute of day is sent as an extra. Extras do not count toward PendingIntent
        // identity, so every call maps to the same request-code-0 PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras.
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("timeOfDay", selectedTimeOfDay);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = getAlarmManager(context);

        //Here we set the time that our alarm should trigger.
        Calendar firingCal = Calendar.getInstance();
        firingCal.setTimeInMillis(System.currentTimeMillis());

        //The hour & the minute (24 hour format) to start firing the notification
        firingCal.set(Calendar.HOUR_OF_DAY, selectedTimeOfDay / 60);
        firingCal.set(Calendar.MINUTE, selectedTimeOfDay % 60);
        firingCal.set(Calendar.SECOND, 0);
        firingCal.set(Calendar.MILLISECOND, 0);

        long intendedTime = firingCal.getTimeInMillis();
        long currentTime = System.currentTimeMillis();

        //Start alarm from the next day
        while (intendedTime < currentTime) {
            intendedTime = intendedTime + AlarmManager.INTERVAL_DAY;
        }

        firingCal.setTimeInMillis(intendedTime);
        AppLog.logMessage("scheduleLocalNotifications at " + firingCal.getTime());

        //Repeat the alarm daily
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, intendedTime, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Cancel local notifications.
     */
    public static void cancelLocalNotifications(Context context) {

        // A bare Intent for the same receiver and request code 0 matches the scheduled one,
        // because extras are ignored when PendingIntents are compared.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, LocalNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = getAlarmManager(context);
        alarmManager.cancel(pendingIntent);

        getNotificationManager(context).cancel(0);
    }

    /**
     * Schedule local reminders.
     */
    public static Task<Void> scheduleLocalReminders(final Context context, String taskID, ArrayList<Long> reminderTimes) {

        // Work is queued on the single-thread executor and the returned Task completes after the
        // alarms are set and the preference is written.
        return Tasks.call(executor, () -> scheduleReminderAlarms(context, reminderTimes, taskID));
    }

    private static Void scheduleReminderAlarms(Context context, ArrayList<Long> reminderTimes, String taskID) {

        AlarmManager alarmManager = getAlarmManager(context);

        Calendar currentTime = Calendar.getInstance();

        StringBuffer sbReminderTimes = new StringBuffer();

        // set reminder
        for (Long reminderTime : reminderTimes) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(reminderTime);

            // Times at or before now are skipped: they are neither scheduled nor stored.
            if (calendar.after(currentTime)) {

                AppLog.logMessage("scheduleLocalReminders at " + calendar.getTime());

                Intent intent = new Intent(context, LocalReminderReceiver.class);
                // All reminder PendingIntents share request code 2, so the action is what keeps
                // them apart; it includes the task id and the time, which gives each time its own
                // alarm.
                intent.setAction("reminder_task_" + taskID + "_" + calendar.getTime().getTime());
                intent.putExtra("taskId", taskID);
                intent.putExtra("time", reminderTime.longValue());

                if (sbReminderTimes.length() > 0) {
                    sbReminderTimes.append(",");
                }
                sbReminderTimes.append(reminderTime.longValue());

                // FLAG_ONE_SHOT lets each reminder PendingIntent be used only once.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_ONE_SHOT);
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }

        // The stored list is replaced by the future times only. For input [past, t1, t2] the entry
        // becomes "t1,t2". If no time is in the future, the existing entry is left unchanged.
        if (sbReminderTimes.length() > 0) {
            new PrefsWrapper(context, "local_reminder_pref").putString(taskID, sbReminderTimes.toString()).apply();
        }

        return null;
    }

    /**
     * Cancel scheduled local reminders.
     */
    public static Task<Void> cancelScheduledReminders(final Context context, String taskID) {

        // Only the stored entry is removed; alarms already set stay with AlarmManager, and
        // LocalReminderThread then finds no matching time and returns without showing anything.
        return Tasks.call(executor, () -> removeReminderPref(context, taskID));
    }

    private static Void removeReminderPref(Context context, String taskID) {

        try {

            PrefsWrapper pref = new PrefsWrapper(context, "local_reminder_pref");

            if (pref.contains(taskID)) {
                pref.remove(taskID).apply();
            }

        } catch (Throwable ex) {

            ex.printStackTrace();
            AppLog.logMessage("cancelScheduleLocalReminders error " + ex.getMessage());
        }

        return null;
    }

    /**
     * Restore local reminders.
     */
    public static Task<Void> restoreLocalReminders(final Context context) {
        return Tasks.call(executor, () -> rescheduleAllReminders(context));
    }

    /**
     * Reads every stored task entry and queues a fresh scheduling pass for each. The pass drops
     * times that are now in the past, and stored times are not otherwise changed.
     */
    private static Void rescheduleAllReminders(Context context) {

        try {

            PrefsWrapper pref = new PrefsWrapper(context, "local_reminder_pref");
            Map<String, ?> allPrefs = pref.getAll();

            for (String taskID : allPrefs.keySet()) {

                // A non-string value makes this cast throw; the outer catch then ends the whole
                // loop, leaving later tasks unscheduled.
                String strJoinedReminderTimes = (String) allPrefs.get(taskID);
                if (strJoinedReminderTimes != null && !strJoinedReminderTimes.isEmpty()) {

                    String[] arrReminderTimesStr = strJoinedReminderTimes.split(",");
                    if (arrReminderTimesStr.length > 0) {

                        ArrayList<Long> reminderTimes = new ArrayList<Long>();
                        for (String reminderTimeStr : arrReminderTimesStr) {
                            // A piece that is not a valid long, such as an empty string, is
                            // skipped and the rest of the list is still used.
                            try {
                                reminderTimes.add( Long.valueOf(reminderTimeStr));
                            } catch (Throwable ex) {
                                ex.getMessage();
                            }
                        }

                        // This queues a new task on the same single-thread executor; it runs after
                        // the current pass finishes, in task order.
                        NotificationScheduler.scheduleLocalReminders(context, taskID, reminderTimes);
                    }
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
            AppLog.logMessage("cancelScheduleLocalReminders error " + ex.getMessage());
        }

        return null;
    }

    /**
     * Remove preference reminder time.
     */
    public static void removeReminderTime(Context context, String taskId, long currentTime) {

        // Removes entries that exactly match the decimal string of currentTime. An empty result
        // removes the task's entry.
        PrefsWrapper pref = new PrefsWrapper(context, "local_reminder_pref");

        // An example of the filtering: "100,200,300" with currentTime 200 becomes "100,300", while
        // "200" alone removes the key.
        String strJoinedReminderTimes = pref.getString(taskId, "");

        String[] arrReminderTimes = strJoinedReminderTimes.split(",");
        // split always returns at least one element, so this test always passes, and a missing key
        // yields an empty result that falls through to a remove.
        if (arrReminderTimes.length > 0) {

            StringBuilder sbReminderTimes = new StringBuilder();

            for (String reminderTime : arrReminderTimes) {
                if (!reminderTime.equals(String.valueOf(currentTime))) {
                    if (sbReminderTimes.length() > 0) {
                        sbReminderTimes.append(",");
                    }
                    sbReminderTimes.append(reminderTime);
                }
            }

            if (sbReminderTimes.length() > 0) {
                pref.putString(taskId, sbReminderTimes.toString()).apply();
            } else {
                pref.remove(taskId).apply();
            }
        }
    }

    /**
     * Schedule local sync data.
     */
    public static void scheduleSyncData(Context context, int selectedTimeOfDay) {

        Intent intent = new Intent(context, LocalSyncDataReceiver.class);
        intent.putExtra("timeOfDay", selectedTimeOfDay);
        // This mirrors scheduleLocalNotifications but targets the sync receiver with request code
        // 1, so the two daily alarms never replace each other.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = getAlarmManager(context);

        //Here we set the time that our alarm should trigger.
        Calendar firingCal = Calendar.getInstance();
        firingCal.setTimeInMillis(System.currentTimeMillis());

        //The hour & the minute (24 hour format) to start the sync
        firingCal.set(Calendar.HOUR_OF_DAY, selectedTimeOfDay / 60);
        firingCal.set(Calendar.MINUTE, selectedTimeOfDay % 60);
        firingCal.set(Calendar.SECOND, 0);
        firingCal.set(Calendar.MILLISECOND, 0);

        long intendedTime = firingCal.getTimeInMillis();
        long currentTime = System.currentTimeMillis();

        //Start alarm from the next day
        while (intendedTime < currentTime) {
            intendedTime = intendedTime + AlarmManager.INTERVAL_DAY;
        }

        firingCal.setTimeInMillis(intendedTime);
        AppLog.logMessage("scheduleSyncData at " + firingCal.getTime());

        //Repeat the alarm daily
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, intendedTime, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Cancel sync data.
     */
    public static void cancelSyncData(Context context) {

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1,
                new Intent(context, LocalSyncDataReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = getAlarmManager(context);
        // Unlike cancelLocalNotifications, this clears only the alarm; there is no notification to
        // remove.
        alarmManager.cancel(pendingIntent);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManagerCompat getNotificationManager(Context context) {
        return NotificationManagerCompat.from(context);
    }

    /**
     * Build payload JSON at selection.
     */
    public static String buildSelectionPayload(Selection selection) {

        // The result has the shape {"action": "android.intent.action.MAIN", "extras":
        // {"selection_intent:selection": ...}}. A null selection leaves "extras" as an empty
        // object.
        JSONObject payloadObject = new JSONObject();

        try {

            payloadObject.put("action", Intent.ACTION_MAIN);

            JSONObject extrasObject = new JSONObject();
            if (selection != null) {
                extrasObject.put("selection_intent:selection", selection.toJson());
            }
            payloadObject.put("extras", extrasObject);

        } catch (Throwable ex) {
            // On a JSON error, whatever was built so far is still returned, so callers always
            // receive a JSON string, never null.
            AppLog.logMessage("buildPayloadNotificationForSelection error " + ex.getMessage());
        }

        return payloadObject.toString();
    }
}
