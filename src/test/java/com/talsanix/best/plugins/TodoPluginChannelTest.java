package com.talsanix.best.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import com.flutter.MainActivity;
import com.talsanix.best.AppHost;
import com.talsanix.best.appwidget.ChooseSelectionDialogActivity;
import com.talsanix.best.appwidget.TodoAppWidgetProvider;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.common.SelectionIntent;
import com.talsanix.best.plugins.notifications.LocalNotificationReceiver;
import com.talsanix.best.plugins.notifications.LocalReminderReceiver;
import com.talsanix.best.plugins.notifications.LocalSyncDataReceiver;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TodoPluginChannelTest {
    private final Context context = AppHost.context();
    private final MainActivity activity = AppHost.startMain();
    private final BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor();

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /** Delivers a call and returns its reply, which may come later (or never, as for updateAppWidget). */
    private BinaryMessenger.Reply start(String method, Object arguments) {
        BinaryMessenger.Reply reply = dart.callMethod(AppHost.TODO, method, arguments);
        // One idle runs the work the call posts to the main looper, so the started activity is
        // visible before the test inspects it; the reply itself may still be pending.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private Object value(String method, Object arguments) {
        return AppHost.value(activity, AppHost.TODO, method, arguments);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values alternate, as in map("path", p) giving {path=p}; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void chooseSelectionAnswersThePickOrNullOnCancel() {
        String preselected = "{\"type\":\"project\",\"id\":\"0\"}";
        BinaryMessenger.Reply reply = start("showDialogChooseSelection", preselected);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseSelectionDialogActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1221, started.requestCode);
        // The dialog must be started with request code 1221 and must receive the preselected JSON
        // exactly as sent.
        assertEquals(preselected, started.intent.getStringExtra("default_selection_string"));
        SelectionIntent picked = new SelectionIntent();
        picked.setSelection(new Selection.FolderSelection("l1"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);
        AppHost.idleUntil(reply::isDone, 5000);
        // RESULT_OK with a folder selection must answer its JSON, which Selection.fromJson turns
        // back into an equal FolderSelection.
        assertEquals(new Selection.FolderSelection("l1"), Selection.fromJson((String) reply.value()));

        reply = start("showDialogChooseSelection", null);
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        AppHost.idleUntil(reply::isDone, 5000);
        assertTrue(reply.isSuccess());
        // A cancel counts as success with a null value, not as an error.
        assertNull(reply.value());
    }

    @Test
    public void cropAnswersTheCroppedPathOrCancelsWithoutCropApp() {
        String path = new File(context.getFilesDir(), "photo.png").getAbsolutePath();
        BinaryMessenger.Reply reply = start("showCropImageActivity", map("path", path));
        assertTrue(reply.isSuccess());
        // With no app registered for the crop action, the call answers null at once and starts
        // nothing; the file need not exist.
        assertNull(reply.value());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        ResolveInfo cropApp = new ResolveInfo();
        cropApp.activityInfo = new ActivityInfo();
        cropApp.activityInfo.packageName = "com.example.crop";
        cropApp.activityInfo.name = "com.example.crop.CropActivity";
        Uri content = Uri.parse("content://com.talsanix.best.flutter.image_provider/files/photo.png");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setDataAndType(content, "image/*"), cropApp);
        reply = start("showCropImageActivity", map("path", path, "outputX", 200, "outputY", 200));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1331, started.requestCode);
        assertEquals(content, started.intent.getData());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output name is the input name with "_crop" before the extension, so photo.png
        // becomes photo_crop.png, and that path is the reply after RESULT_OK.
        assertTrue(output.getPath().endsWith("/photo_crop.png"));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(output));
        AppHost.idleUntil(reply::isDone, 5000);
        assertEquals(output.getPath(), reply.value());
    }

    @Test
    public void initialIntentIsAnsweredAndNewIntentsReachDart() throws Exception {
        Intent launch = new Intent(context, MainActivity.class).setAction("com.talsanix.best.action.edit_item")
                .putExtra("item_id", "t1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The launch intent is answered as a map whose extras entry holds the intent's string
        // extras.
        Map<?, ?> initial = (Map<?, ?>) AppHost.value(controller.get(), AppHost.TODO, "getInitialIntent", null);
        assertEquals("com.talsanix.best.action.edit_item", initial.get("action"));
        assertEquals("t1", ((Map<?, ?>) initial.get("extras")).get("item_id"));

        controller.newIntent(new Intent(context, MainActivity.class).setAction("com.talsanix.best.action.add_item")
                .putExtra("route", "/add"));
        // A later intent reaches Dart as an onNewIntent event whose data has the same shape;
        // receive waits up to 1000 ms for it.
        Map<?, ?> event = (Map<?, ?>) controller.get().getFlutterEngine().getDartExecutor().receive(AppHost.TODO, 1000);
        assertEquals("onNewIntent", event.get("type"));
        Map<?, ?> data = (Map<?, ?>) event.get("data");
        assertEquals("com.talsanix.best.action.add_item", data.get("action"));
        assertEquals("/add", ((Map<?, ?>) data.get("extras")).get("route"));
    }

    @Test
    public void updateAppWidgetRefreshesPlacedWidgets() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Widget 7 is bound with no views yet; the reply to updateAppWidget is never checked, only
        // that views appear within 5000 ms.
        shadowOf(manager).bindAppWidgetId(7, new ComponentName(context, TodoAppWidgetProvider.class));
        assertNull(shadowOf(manager).getViewFor(7));
        start("updateAppWidget", null);
        AppHost.idleUntil(() -> shadowOf(manager).getViewFor(7) != null, 5000);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms are matched by the class of the component in the saved intent of their
            // PendingIntent.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }

    @Test
    public void dailyNotificationAndSyncAlarmsAreSetAndCleared() {
        // timeOfDay is minutes after midnight: 9 * 60 + 30 = 570 means 9:30, and 3 * 60 = 180
        // means 3:00.
        assertEquals(true, value("scheduleNotifications", map("timeOfDay", 9 * 60 + 30)));
        assertEquals(true, value("scheduleSyncData", map("timeOfDay", 3 * 60)));
        ShadowAlarmManager.ScheduledAlarm notification = alarmsFor(LocalNotificationReceiver.class).get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(notification.triggerAtTime);
        assertEquals(Arrays.asList(9, 30, AlarmManager.INTERVAL_DAY),
                Arrays.asList(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), notification.interval));
        assertEquals(1, alarmsFor(LocalSyncDataReceiver.class).size());

        // Each cancel must remove only its own alarm, so the sync alarm is still there after
        // notifications are cancelled.
        assertEquals(true, value("cancelScheduleNotifications", map()));
        assertTrue(alarmsFor(LocalNotificationReceiver.class).isEmpty());
        assertEquals(1, alarmsFor(LocalSyncDataReceiver.class).size());
        assertEquals(true, value("cancelScheduleSyncData", map()));
        assertTrue(alarmsFor(LocalSyncDataReceiver.class).isEmpty());
    }

    @Test
    public void remindersScheduleFutureTimesOnly() {
        long now = Calendar.getInstance().getTimeInMillis();
        long past = now - 3_600_000L, future = now + 3_600_000L;
        // Without taskId nothing is scheduled and the answer is false; with it, the past time is
        // skipped and only the future one gets an alarm.
        assertEquals(false, value("scheduleReminders", map("reminders", new ArrayList<>(List.of(future)))));
        assertEquals(true, value("scheduleReminders", map("taskId", "t1", "reminders", new ArrayList<>(List.of(past, future)))));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsFor(LocalReminderReceiver.class);
        assertEquals(1, alarms.size());
        assertEquals(future, alarms.get(0).triggerAtTime);
        assertEquals("t1", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("taskId"));
        // The scheduled time is also kept as a string under the task id in local_reminder_pref.
        assertEquals(String.valueOf(future), context.getSharedPreferences("local_reminder_pref", 0).getString("t1", null));

        // Cancel needs a taskId as well, and on success it removes the stored entry.
        assertEquals(false, value("cancelScheduleReminders", map()));
        assertEquals(true, value("cancelScheduleReminders", map("taskId", "t1")));
        assertFalse(context.getSharedPreferences("local_reminder_pref", 0).contains("t1"));
    }

    @Test
    public void shaMethodsAnswerHashesOfTheSigningCertificate() throws Exception {
        byte[] certificate = "test certificate".getBytes("UTF-8");
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature(certificate)};
        // The expected values come from a known certificate: the digest named SHA in Base64
        // without line breaks, and the SHA-1 digest as uppercase hex pairs joined by colons, so
        // bytes 0x0A 0xFF give "0A:FF".
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(certificate), Base64.NO_WRAP);
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate)) {
            sha1.append(sha1.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        assertEquals(hash, value("getHashSHA", null));
        assertEquals(sha1.toString(), value("getCertificateSHA1Fingerprint", null));
        // getSHAInfo must return both values under hashSHA and certificateSHA1.
        assertEquals(map("hashSHA", hash, "certificateSHA1", sha1.toString()), value("getSHAInfo", null));
    }

    @Test
    public void appOpenAdIsFetchedThenShownUntilDismissed() throws Exception {
        assertEquals(false, value("isAppOpenAdAvailable", null));
        // An ad is available only after fetchAppOpenAd answers true.
        assertEquals(true, value("fetchAppOpenAd", map("adUnitId", "ca-app-pub-1/2", "delayReloadOnFailure", 30)));
        assertEquals(true, value("isAppOpenAdAvailable", null));
        // a screen opens over another, which stops after it: the ad shows on the one in front
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        // Showing must answer true and then send onAdShowed followed by onAdDismissed.
        assertEquals(true, value("showAppOpenAdIfAvailable", null));
        assertEquals(map("type", "appOpenAd", "phase", "onAdShowed"), dart.receive(AppHost.TODO, 0));
        assertEquals(map("type", "appOpenAd", "phase", "onAdDismissed"), dart.receive(AppHost.TODO, 0));
    }

    @Test
    public void showAppOpenAdWithoutAdAnswersFalse() {
        // With nothing fetched there is no ad to show, so the answer is false.
        assertEquals(false, value("showAppOpenAdIfAvailable", null));
    }
}
