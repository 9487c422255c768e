/*
 * Robolectric tests of the daily local-notification alarm. setUp signs a user in, installs a
 * remote-config default for local_notifications_configs, sets the Flutter theme id, schedules the
 * alarm and keeps the intent that alarm would broadcast. Each test writes tasks with putTask,
 * adjusts Flutter prefs and calls fire: it clears posted notifications, hands the kept intent to a
 * new LocalNotificationReceiver, waits for its LocalNotificationThread workers and returns the
 * single notification posted, or null. Repeated fire calls in one test share the server data, the
 * prefs and the config, so the order of calls matters. ReminderAndSyncReceiverTest reuses the
 * static helpers through a static import.
 */
package com.talsanix.best.plugins.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.database.DatabaseServer;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talsanix.best.AppHost;
import com.talsanix.best.appwidget.palette.ItemColors;
import com.talsanix.best.core.common.Selection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {
    /**
     * The signed-in user's uid; putTask files tasks under user_tasks/<uid>.
     */
    private String uid;
    /**
     * Captured once in setUp and delivered again by every fire call, so each call acts as the same
     * alarm going off once more.
     */
    private Intent alarm;

    @Before
    public void setUp() throws Exception {
        AppHost.startProviders();
        uid = AppHost.signIn("ann@example.com");
        // Each kind gets a number of days between showings: one for due dates, two for the others.
        // Only next_actions has its own title and message, and the second test expects the other
        // review kinds to use fixed texts such as "Check your inbox."
        JSONObject config = new JSONObject().put("due_date", new JSONObject().put("days", 1))
                .put("next_actions", new JSONObject().put("days", 2).put("title", "Next?").put("message", "Pick one"))
                .put("inbox", new JSONObject().put("days", 2))
                .put("schedule", new JSONObject().put("days", 2))
                .put("waiting_for", new JSONObject().put("days", 2));
        // Installed as a default value; the second test reads this key back with getString and
        // replaces it the same way.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("local_notifications_configs", config.toString()));
        // Because the theme id is 3, the first test expects the notification colour
        // ItemColors.COLORS[3].
        flutterPrefs().edit().putLong("flutter.theme_id", 3L).commit();
        NotificationScheduler.scheduleLocalNotifications(AppHost.context(), 9 * 60);
        // Must come after the scheduling call, because savedIntent only peeks at an alarm that has
        // already been set.
        alarm = savedIntent();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void dueTasksPostOneNotificationOncePerInterval() throws Exception {
        // t1 is due today, t2 three days ago and t3 in two days. The expected "2 tasks due today"
        // counts t1 and the overdue t2 but not the future t3.
        putTask(uid, "t1", "Pay rent", "4", midnight(0), null);
        putTask(uid, "t2", "Call Bob", "4", midnight(-3), null);
        putTask(uid, "t3", "Plan trip", "4", midnight(2), null);
        // Taken before the delivery, so the last-shown time stored by the delivery must be at or
        // after it.
        long before = System.currentTimeMillis();

        Notification shown = fire(new LocalNotificationReceiver(), alarm, LocalNotificationThread.class);
        assertEquals("Your tasks", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have 2 tasks due today.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ItemColors.COLORS[3], shown.color);
        assertEquals(new Selection.EmptySelection(), selection(shown));
        assertTrue(AppHost.context().getSharedPreferences("local_notifications_pref", 0).getLong("last_show_notify_due_date_time", 0) >= before);

        // A second delivery right away must post nothing, because the time just stored is less
        // than the one day set for due_date.
        assertNull("shown too recently", fire(new LocalNotificationReceiver(), alarm, LocalNotificationThread.class));
    }

    @Test
    public void reviewKindsPostWhenTheirDaysHavePassed() throws Exception {
        // The selections asserted below tie category 1 to next actions, 0 to inbox and 3 to
        // waiting-for. Tasks given dueDate 0 get no due_date field.
        putTask(uid, "a", "Next", "1", 0, null);
        putTask(uid, "b", "Inbox", "0", midnight(-1), null);
        putTask(uid, "c", "Scheduled", "2", 0, null);
        putTask(uid, "d", "Waiting", "3", 0, null);
        // Switches the due-date kind off and marks the schedule as touched now. That leaves next
        // actions, inbox and waiting-for as the kinds that can still be shown.
        flutterPrefs().edit().putBoolean("flutter.remind_check_over_due_date_enabled", false)
                .putLong("flutter.last_manipulation_schedule_time", System.currentTimeMillis()).commit();

        // Each delivery posts at most one notification (fire checks this), and next actions comes
        // first while its config section exists.
        Notification shown = fire(new LocalNotificationReceiver(), alarm, LocalNotificationThread.class);
        assertEquals("Next?", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pick one", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(new Selection.ItemSelection("1"), selection(shown));
        // the config loses its next-actions section: the other kinds are still checked
        JSONObject config = new JSONObject(FirebaseRemoteConfig.getInstance().getString("local_notifications_configs"));
        config.remove("next_actions");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("local_notifications_configs", config.toString()));

        shown = fire(new LocalNotificationReceiver(), alarm, LocalNotificationThread.class);
        assertEquals("Check your inbox.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(new Selection.ItemSelection("0"), selection(shown));

        // A third delivery moves on to waiting-for, so the inbox kind, which was just shown, is
        // held back.
        shown = fire(new LocalNotificationReceiver(), alarm, LocalNotificationThread.class);
        assertEquals("Check what you are waiting for.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(new Selection.ItemSelection("3"), selection(shown));

        // schedule was touched today and the due-date kind is off: nothing is left to show
        assertNull(fire(new LocalNotificationReceiver(), alarm, LocalNotificationThread.class));
    }

    static SharedPreferences flutterPrefs() {
        return AppHost.context().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    /** The intent of the first alarm set: what AlarmManager broadcasts when it goes off. */
    static Intent savedIntent() {
        AlarmManager alarms = AppHost.context().getSystemService(AlarmManager.class);
        // The operation of the next scheduled alarm is a PendingIntent, and its shadow returns the
        // intent it wraps. With no alarm scheduled, peekNextScheduledAlarm returns null and this
        // line throws.
        return shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
    }

    /** Midnight of today plus days, as the app stores due_date. */
    public static long midnight(int days) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The day is added after the time is zeroed, and Calendar carries over month ends: on the
        // 31st, days 2 gives midnight of the 2nd of the next month. The default time zone decides
        // which midnight is used.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTimeInMillis();
    }

    /** An active task on the database server; dueDate 0 for none. */
    static void putTask(String uid, String id, String title, String category, long dueDate, List<Map<String, Object>> reminders) {
        Map<String, Object> task = new HashMap<>();
        task.put("title", title);
        task.put("category_id", category);
        task.put("is_completed", false);
        // Only positive dates are stored, so 0 leaves the task without a due date.
        if (dueDate > 0) task.put("due_date", dueDate);
        if (reminders != null) task.put("reminders", reminders);
        DatabaseServer.forUrl(AppHost.DATABASE_URL).setValue("user_tasks/" + uid + "/" + id, task);
    }

    /**
     * Delivers the broadcast to the receiver, waits for the worker threads it started, and returns
     * the notification posted meanwhile (null when none).
     */
    static Notification fire(android.content.BroadcastReceiver receiver, Intent intent, Class<? extends Thread> worker) {
        NotificationManager manager = AppHost.context().getSystemService(NotificationManager.class);
        // Clearing first means the list read afterwards holds only what this delivery posted.
        manager.cancelAll();
        receiver.onReceive(AppHost.context(), intent);
        awaitWorkers(worker);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // A delivery that posts more than one notification fails the test here.
        assertTrue(posted.size() <= 1);
        return posted.isEmpty() ? null : posted.get(0);
    }

    /** Waits, idling the main looper, until the running threads of that class have ended. */
    static void awaitWorkers(Class<? extends Thread> worker) {
        // A snapshot taken after onReceive; worker threads started later are not in it and are not
        // waited for.
        List<Thread> started = Thread.getAllStackTraces().keySet().stream().filter(worker::isInstance).toList();
        AppHost.idleUntil(() -> started.stream().noneMatch(Thread::isAlive), 20_000);
    }

    static Selection selection(Notification notification) throws Exception {
        String payload = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("payload");
        // The payload is JSON whose extras object holds the selection under
        // "selection_intent:selection"; if a key is missing, JSONException is thrown and the test
        // fails.
        return Selection.fromJson(new JSONObject(payload).getJSONObject("extras").getString("selection_intent:selection"));
    }
}
