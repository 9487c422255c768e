/*
 * Sends the boot-completed broadcast and checks which alarms the boot receivers set again from
 * stored preferences. setUp stores a daily notification time and a reminder for task t1 that lies
 * an hour ahead; only when the enabled flag is also set must both alarms come back. Reminders are
 * restored in the background, so the tests wait with AppHost.idleUntil before they read the alarm
 * list.
 */
package com.talsanix.best.plugins.notifications;

import static com.talsanix.best.plugins.notifications.LocalNotificationReceiverTest.flutterPrefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.talsanix.best.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class BootReceiversTest {
    /**
     * An hour past creation, so the reminder is still in the future when boot runs.
     */
    private final long reminderTime = System.currentTimeMillis() + 3_600_000;

    @Before
    public void setUp() {
        // Minutes after midnight as a long: 8 * 60 + 30 = 510, which is 08:30.
        flutterPrefs().edit().putLong("flutter.local_notifications_time", 8 * 60 + 30L).commit();
        AppHost.context().getSharedPreferences("local_reminder_pref", 0).edit().putString("t1", String.valueOf(reminderTime)).commit();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void bootSetsTheDailyAlarmAndRemindersAgain() {
        flutterPrefs().edit().putBoolean("flutter.local_notifications_enabled", true).commit();
        boot();
        AppHost.idleUntil(() -> alarms().size() == 2, 5_000);
        List<ScheduledAlarm> alarms = alarms();

        // The daily alarm is the one that repeats every INTERVAL_DAY; the other alarm must be the
        // reminder.
        ScheduledAlarm daily = alarms.stream().filter(a -> a.interval == AlarmManager.INTERVAL_DAY).findFirst().get();
        Intent intent = shadowOf(daily.operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), intent.getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.triggerAtTime);
        assertEquals(8 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        ScheduledAlarm reminder = alarms.stream().filter(a -> a != daily).findFirst().get();
        assertEquals(reminderTime, reminder.triggerAtTime);
        assertEquals("t1", shadowOf(reminder.operation).getSavedIntent().getStringExtra("taskId"));
    }

    @Test
    public void bootWithoutTheFlagSetsNothing() {
        boot();
        // first the background restore of reminders ends, had it started
        ThreadPoolExecutor pool = (ThreadPoolExecutor) NotificationScheduler.executor;
        // Waiting until the completed count equals the task count covers both cases, a restore
        // that ran and none queued at all (both counts zero), so the empty check is not made too
        // early.
        AppHost.idleUntil(() -> pool.getCompletedTaskCount() == pool.getTaskCount(), 5_000);
        assertTrue(alarms().isEmpty());
    }

    /** Android's boot broadcast, to the receivers the manifest declares. */
    private static void boot() {
        AppHost.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the receivers' onReceive before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf(AppHost.context().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }
}
