/*
 * Robolectric tests of the reminder alarm and the daily sync alarm, using
 * LocalNotificationReceiverTest's helpers through its static import. There is no shared setup:
 * each test starts the providers, signs in, schedules its own alarm, takes the intent with
 * savedIntent and delivers it with fire or onReceive.
 */
package com.talsanix.best.plugins.notifications;

import static com.talsanix.best.plugins.notifications.LocalNotificationReceiverTest.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import com.flutter.MainActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseServer;
import com.talsanix.best.AppHost;
import com.talsanix.best.core.common.Selection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReminderAndSyncReceiverTest {
    /**
     * Milliseconds in 24 hours; moving the last backup time back by exactly this much makes a day
     * count as passed.
     */
    private static final long DAY = 86_400_000L;

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void listedReminderPostsOnceAndLeavesThePref() throws Exception {
        AppHost.startProviders();
        String uid = AppHost.signIn("ann@example.com");
        putTask(uid, "t1", "Call Bob", "0", midnight(1), List.of(Map.of("num_day_early", 1, "time", 600)));
        long now = System.currentTimeMillis();
        // Two times, one and two hours ahead, in a mutable list because the time that fires is
        // removed below.
        ArrayList<Long> times = new ArrayList<>(List.of(now + 3_600_000, now + 7_200_000));
        Task<Void> scheduled = NotificationScheduler.scheduleLocalReminders(AppHost.context(), "t1", times);
        AppHost.idleUntil(scheduled::isComplete, 5_000);
        Intent alarm = savedIntent();
        // getLongExtra returns a long that is boxed to Long, so this calls remove(Object) and
        // drops the fired time; an int here would remove by index instead.
        times.remove(alarm.getLongExtra("time", 0));

        Notification shown = fire(new LocalReminderReceiver(), alarm, LocalReminderThread.class);
        assertEquals("Task reminder", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Call Bob", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(new Selection.ItemSelection("0"), selection(shown));
        SharedPreferences reminders = AppHost.context().getSharedPreferences("local_reminder_pref", 0);
        // After the reminder fires, the pref for t1 keeps only the other time, as a string.
        assertEquals(String.valueOf(times.get(0)), reminders.getString("t1", null));

        assertNull("no longer listed", fire(new LocalReminderReceiver(), alarm, LocalReminderThread.class));
    }

    @Test
    public void dailySyncSendsPendingWritesOnceADayHasPassed() throws Exception {
        AppHost.startProviders();
        String uid = AppHost.signIn("ann@example.com");
        MainActivity activity = AppHost.startMain();
        AppHost.value(activity, AppHost.CACHE, "loadCache", null);
        // Added through the cache channel rather than putTask, so the server does not have it yet.
        AppHost.value(activity, AppHost.CACHE, "addTask", Map.of("task", Map.of("id", "t1", "title", "Buy milk")));
        DatabaseServer server = DatabaseServer.forUrl(AppHost.DATABASE_URL);
        assertNull("pending while offline", server.getValue("user_tasks/" + uid + "/t1"));
        NotificationScheduler.scheduleSyncData(AppHost.context(), 3 * 60);
        Intent alarm = savedIntent();

        long today = System.currentTimeMillis();
        // With the last backup marked as today, a delivery must neither send t1 nor change this
        // time.
        flutterPrefs().edit().putLong("flutter.last_backup_auto_time", today).commit();
        fire(new LocalSyncDataReceiver(), alarm, LocalSyncDataThread.class);
        assertNull(server.getValue("user_tasks/" + uid + "/t1"));
        assertEquals(today, flutterPrefs().getLong("flutter.last_backup_auto_time", 0));

        flutterPrefs().edit().putLong("flutter.last_backup_auto_time", today - DAY).commit();
        // Uses onReceive instead of fire because the test waits for the backup time to be renewed,
        // not for the worker to end.
        new LocalSyncDataReceiver().onReceive(AppHost.context(), alarm);
        AppHost.idleUntil(() -> flutterPrefs().getLong("flutter.last_backup_auto_time", 0) >= today, 20_000);
        assertEquals("Buy milk", ((Map<?, ?>) server.getValue("user_tasks/" + uid + "/t1")).get("title"));
        // The thread then waits 15 s before going offline again; cut the wait short.
        Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof LocalSyncDataThread).forEach(Thread::interrupt);
        awaitWorkers(LocalSyncDataThread.class);
    }
}
