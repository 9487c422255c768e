/*
 * Bridges the Flutter app to Android activities, the app widget, notification and sync scheduling,
 * signing-key hashes and app-open ads. onAttachedToEngine keeps the engine binding and opens a
 * method channel for calls from Dart, plus a message channel of the same name that native code
 * uses to push events such as new intents and back presses. Once an activity is bound, this object
 * receives activity results and new intents. The selection-dialog and crop calls hold their
 * Result, directly or inside a CropImageHandler, until onActivityResult matches the request code
 * and answers it. Dart raises and lowers a back-prevention counter that shouldPreventBack reads,
 * and the scheduling calls delegate to NotificationScheduler.
 */
package com.talsanix.best.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.talsanix.best.appwidget.ChooseSelectionDialogActivity;
import com.talsanix.best.appwidget.TodoAppWidgetProvider;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.common.KeyHashUtils;
import com.talsanix.best.core.common.SelectionIntent;
import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.plugins.notifications.NotificationScheduler;
import com.talsanix.best.util.MapUtils;
import com.google.android.gms.tasks.Task;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class TodoPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
        PluginRegistry.ActivityResultListener, PluginRegistry.NewIntentListener {

    /**
     * Counts outstanding addPreventBack calls, and removePreventBack never takes it below zero.
     * For example, two adds and then one remove leave 1, so shouldPreventBack still returns true.
     */
    private final AtomicInteger preventBackCount;
    /**
     * Native-to-Dart channel used by sendBackPressed, onNewIntent and the app-open ad call. It is
     * assigned only in onAttachedToEngine, so those paths need the engine to be attached first.
     */
    private BasicMessageChannel<Object> channel;
    /**
     * Assigned by bindActivity. Every case that starts an activity or reads the launch intent goes
     * through it, so those calls need a bound activity.
     */
    private ActivityPluginBinding activityBinding;
    private FlutterPlugin.FlutterPluginBinding engineBinding;
    /**
     * Result of the open selection dialog. It is answered and cleared in onActivityResult for
     * request 1221, and each new dialog call overwrites it.
     */
    private MethodChannel.Result pendingResult;
    /**
     * Holds the reply for the crop in progress. It is dropped after the crop completes or is
     * cancelled, so at most one crop is tracked.
     */
    private CropImageHandler cropHandler;

    /**
     * The constructor is private, so instances come only from register, which also adds them to an
     * engine.
     */
    private TodoPlugin() {
        preventBackCount = new AtomicInteger(0);
        preventBackCount.set(0);
    }

    /**
     * Adding the plugin to the engine triggers onAttachedToEngine, and, once an activity exists,
     * onAttachedToActivity.
     */
    public static final TodoPlugin register(FlutterEngine flutterEngine) {
        TodoPlugin plugin = new TodoPlugin();
        flutterEngine.getPlugins().add(plugin);
        return plugin;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;

        switch(method) {
            case "showDialogChooseSelection":
                // The dialog gets a default selection only when the call's argument is a String.
                // Any other argument is ignored.
                Intent dialogIntent = new Intent(activityBinding.getActivity(),
                        ChooseSelectionDialogActivity.class);

                if(call.arguments != null && call.arguments instanceof String) {
                    dialogIntent.putExtra("default_selection_string", (String) call
                            .arguments);
                }

                // The request code 1221 lets onActivityResult route the dialog's answer back to
                // the Result stored just below, so the reply is deferred until the dialog closes.
                activityBinding.getActivity()
                               .startActivityForResult(dialogIntent, 1221);
                pendingResult = result;
                break;
            case "showCropImageActivity":
                Context context =  getAppContext();
                Activity activity = activityBinding.getActivity();
                // The arguments must be a map containing "path". outputX and outputY fall back to
                // 0 when absent, through MapUtils.
                Map<String, Object> arguments = (Map<String, Object>) call.arguments;

                String path = (String) arguments.get("path");
                Integer outputX = MapUtils.getInt(arguments,"outputX", 0);
                Integer outputY = MapUtils.getInt(arguments,"outputY", 0);

                final Intent cropIntent = new Intent("com.android.camera.action.CROP");

                File ufile = new File(path);
                // The file is shared through a FileProvider whose authority is built from the
                // package name. With the read and write grants added below, this lets the external
                // crop app open it.
                Uri contentUri = FileProvider.getUriForFile(activityBinding.getActivity(),
                        activityBinding.getActivity().getPackageName() + ".flutter.image_provider", ufile);

                AppLog.logMessage("contentUri " + contentUri.getAuthority() + " , " + contentUri.getScheme() + " , " + path);

                cropIntent.setDataAndType(contentUri,"image/*");

                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // add data on intent
                cropIntent.putExtra("crop", "true");
                // The crop is fixed at a 1:1 aspect ratio. An output size is requested only when
                // both dimensions are positive; otherwise the crop app's own size is used.
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);

                if(outputX > 0 && outputY > 0){
                    cropIntent.putExtra("outputX", outputX.intValue());
                    cropIntent.putExtra("outputY", outputY.intValue());
                }
                // Output path: <pictures dir>/<name>_crop<ext>
                int indexLast = path.lastIndexOf("/");
                // The output name is taken from the source name, which must have an extension
                // after its last slash. For example, "/x/photo.png" gives name "photo" and
                // extension ".png", so the output is "<pictures>/photo_crop.png".
                int indexExt = path.lastIndexOf(".");
                String outFilePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()
                        + "/" + path.substring(indexLast+1, indexExt) + "_crop" + path.substring(indexExt);
                AppLog.logMessage("outFilePath " + outFilePath);

                // EXTRA_OUTPUT asks the crop app to write to that file, and outputFormat asks for
                // JPEG.
                cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outFilePath)));
                cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

                // The handler keeps the activity, the source URI, the Result and the requested
                // size, so that either branch below, or onActivityResult for 1331, can answer
                // Dart.
                cropHandler = new CropImageHandler(activity, contentUri, result, outputX, outputY);

                // When no installed activity resolves the crop intent, the handler is cancelled at
                // once so Dart still gets an answer instead of waiting for an activity result.
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(cropIntent, 0);
                if (list.size() == 0) {
                    // no app can handle the crop intent
                    cropHandler.onCropCancelled();
                    cropHandler = null;
                } else {
                    activity.startActivityForResult(cropIntent, 1331);
                }
                break;
            case "getInitialIntent":
                // Replies with the launching intent's action, and its extras when present. Extras
                // values are passed as they are, so they must be types the standard message codec
                // can encode.
                Intent intent  = activityBinding.getActivity().getIntent();

                if(intent != null) {
                    HashMap<String,Object> map = new HashMap<>();
                    map.put("action", intent.getAction());
                    Bundle extras = intent.getExtras();
                    if(extras != null) {
                        map.put("extras", bundleToHashMap(extras));
                    }
                    result.success(map);
                } else {
                    result.success(null);
                }
                break;
            case "updateAppWidget":
                TodoAppWidgetProvider.scheduleUpdate(engineBinding.getApplicationContext(), true);
                break;
            case "addPreventBack":
                // Each call adds one level of back prevention, and each removePreventBack call
                // undoes one.
                preventBackCount.incrementAndGet();
                break;
            case "removePreventBack":
                // The check keeps the counter from going negative when removes outnumber adds.
                if(preventBackCount.get() > 0) {
                    preventBackCount.decrementAndGet();
                }
                break;
            case "scheduleNotifications":
                scheduleNotifications(call, result);
                break;
            case "cancelScheduleNotifications":
                cancelScheduleNotifications(call, result);
                break;
            case "scheduleReminders":
                scheduleReminders(call, result);
                break;
            case "cancelScheduleReminders":
                cancelScheduleReminders(call, result);
                break;
            case "scheduleSyncData":
                scheduleSyncData(call ,result);
                break;
            case "cancelScheduleSyncData":
                cancelScheduleSyncData(call, result);
                break;
            case "getHashSHA":
                String hash64 = KeyHashUtils.getKeyHashBase64(getAppContext());
                result.success(hash64);
                break;
            case "getCertificateSHA1Fingerprint":
                String hashSHA1 = KeyHashUtils.getSha1Fingerprint(getAppContext());
                result.success(hashSHA1);
                break;
            case "getSHAInfo":
                // Both hashes are returned together under "hashSHA" and "certificateSHA1", using
                // the same KeyHashUtils calls as the two cases above.
                Map<String, Object> stringStringMap = new HashMap<String, Object>();
                stringStringMap.put("hashSHA", KeyHashUtils.getKeyHashBase64(getAppContext()));
                stringStringMap.put("certificateSHA1", KeyHashUtils.getSha1Fingerprint(getAppContext()));
                result.success(stringStringMap);
                break;
            case  "isAppOpenAdAvailable":
                result.success(GIDApplication.instance.isAppOpenAvailable());
                break;
            case  "showAppOpenAdIfAvailable":
                // Both the Result and the event channel are passed on, so the application object
                // can answer this call and also push later ad events to Dart.
                GIDApplication.instance.showAppOpenAdIfAvailable(result, channel);
                break;
            case "fetchAppOpenAd":
                // The ad unit, targeting map and reload delay are forwarded to
                // GIDApplication.sendEvent. The reply is true as soon as that call returns,
                // without waiting for an ad to load.
                String adUnitId = (String)call.argument("adUnitId");
                Map<String,Object> targetingInfo = (Map<String,Object>)call.argument("targetingInfo");
                Integer delayReloadOnFailure = (Integer)call.argument("delayReloadOnFailure");

                GIDApplication.instance.sendEvent(adUnitId, targetingInfo, delayReloadOnFailure);
                result.success(Boolean.TRUE);
                break;
        }
    }


    /**
     * Makes a shallow copy of each extra into a HashMap. Values are not converted, so nested
     * Bundles or other objects are passed through as they are.
     */
    private static HashMap<String,Object> bundleToHashMap(Bundle extras) {
        Set<String> keySet = extras.keySet();
        HashMap<String,Object> hashMap = new HashMap<>();
        for(String key: keySet) {
            hashMap.put(key, extras.get(key));
        }
        return hashMap;
    }

    /**
     * Returns true while at least one addPreventBack has not been matched by a removePreventBack.
     */
    public boolean shouldPreventBack() {
        return preventBackCount.get() > 0;
    }

    /**
     * Pushes a map of type "onBackPressed" to Dart over the message channel, without waiting for
     * an answer.
     */
    public void sendBackPressed() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", "onBackPressed");
        channel.send(map);
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // The debuggable flag is used only in the log line below. It does not change how the
        // intent is handled.
        int flags = engineBinding.getApplicationContext().getApplicationInfo().flags;
        boolean isDebug = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        AppLog.logMessage("TodoPlugin onNewIntent with " + intent + " , " + isDebug);
        if(intent != null) {
            String action = intent.getAction();
            AppLog.logMessage("TodoPlugin onNewIntent action " + action);
            Bundle extras = intent.getExtras();
            if (extras != null) {
                AppLog.logMessage("TodoPlugin onNewIntent " + action + " , " + extras.getString("route"));
            }
            // Every non-null intent is forwarded to Dart as an "onNewIntent" event. The method
            // returns false whether or not it forwarded the intent.
            Map<String, Object> map = intentToMap("onNewIntent", intent);
            channel.send(map);
        }
        return false;
    }

    /**
     * Has the same key-by-key shallow copy as bundleToHashMap, typed as a Map for intentToMap.
     */
    private static Map<String, Object> bundleToMap(Bundle extras) {
        Map<String,Object> map = new HashMap<>();
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            map.put(key, extras.get(key));
        }
        return map;
    }

    /**
     * Builds {"type": type, "data": {...}}, where data gets action, extras and categories only
     * when each is present. For example, an intent with only an action gives {"type":
     * "onNewIntent", "data": {"action": ...}}. If any step throws, the error is logged and the
     * partly filled map is returned.
     */
    private static Map<String, Object> intentToMap(String type, Intent intent) {
        Map<String, Object> ret = new HashMap<>();
        try {
            String action = intent.getAction();
            ret.put("type", type);
            Map<String,Object> data = new HashMap<>();
            ret.put("data", data);
            if (action != null) {
                data.put("action", action);
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                data.put("extras", bundleToMap(extras));
            }

            if (intent.getCategories() != null && !intent.getCategories().isEmpty()) {
                data.put("categories", new ArrayList<>(intent.getCategories()));
            }
        } catch (Throwable t) {
            AppLog.logMessage( "intentToJSONString error : " + t.getMessage());
            // fail silently
        }
        return ret;
    }

    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode,
                final Intent data) {
        // The selection stays null unless the dialog returned RESULT_OK with data carrying a
        // selection, so a cancelled dialog answers Dart with null. Returning true marks this
        // result as handled.
        if(requestCode == 1221) {
            String selection = null;
            if (resultCode == Activity.RESULT_OK
                        && data != null) {
                final SelectionIntent selectionIntent = SelectionIntent
                                                                .fromIntent(data);
                if (selectionIntent != null
                            && selectionIntent.getSelection() != null) {
                    selection = selectionIntent.getSelection().getValue();
                }
            }

            if (pendingResult != null) {
                pendingResult.success(selection);
                pendingResult = null;
            }
            return true;
        } else if(requestCode == 1331) {
            // A crop counts as successful only with RESULT_OK and a data URI that has a path. Any
            // other outcome cancels the handler, so the stored Result is answered either way.
            if(resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    && data.getData().getPath() != null) {
                String croppedPath = data.getData().getPath();
                AppLog.logMessage("crop image result " + data.getData() + " , " + croppedPath);
                if (cropHandler != null) {
                    cropHandler.onCropCompleted(croppedPath);
                    cropHandler = null;
                }
            } else {
                if (cropHandler != null) {
                    cropHandler.onCropCancelled();
                    cropHandler = null;
                }
            }
        }
        return false;
    }

    private void scheduleNotifications(MethodCall call,
                                       MethodChannel.Result result) {

        // Expects "timeOfDay" as an Integer in the argument map. The reply is true once the
        // scheduler call returns.
        Map<String, Object> arguments = (Map<String, Object>) call.arguments();

        AppLog.logMessage( "callScheduleNotifications arguments " + arguments);

        Integer timeOfDay = (Integer) arguments.get("timeOfDay");

        NotificationScheduler.scheduleLocalNotifications(engineBinding.getApplicationContext(), timeOfDay);

        result.success(true);
    }

    private void cancelScheduleNotifications(MethodCall call,
                                             MethodChannel.Result result) {

        // The arguments are only logged, since cancelling takes no parameters.
        Map<String, Object> arguments = (Map<String, Object>) call.arguments();

        AppLog.logMessage( "callCancelScheduleNotifications arguments " + arguments);

        NotificationScheduler.cancelLocalNotifications(engineBinding.getApplicationContext());

        result.success(true);
    }

    private void scheduleReminders(MethodCall call,
                                   MethodChannel.Result result) {

        Map<String, Object> arguments = (Map<String, Object>) call.arguments();

        AppLog.logMessage( "callScheduleReminders arguments " + arguments);

        // Without "taskId" the call replies false and schedules nothing. Otherwise the task's
        // existing reminders are cancelled first, and the new times are scheduled only in that
        // cancellation's completion listener. This order keeps the cancel from removing the
        // reminders just added.
        if (arguments.containsKey("taskId")) {
            String taskId = MapUtils.getString(arguments,"taskId", null);
            ArrayList<Long> times = MapUtils.getLongList(arguments,
                    "reminders", new ArrayList<Long>());

            Context applicationContext = engineBinding.getApplicationContext();
            // clear existing reminders of the task before scheduling the new ones
            NotificationScheduler.cancelScheduledReminders(applicationContext, taskId)
                    .addOnCompleteListener(task -> scheduleReminderTask(taskId, times, result, task));
        } else {
            result.success(false);
        }
    }

    /**
     * Runs when the cancellation task finishes, whether it succeeded or failed. Dart is answered
     * only after the scheduling task completes as well.
     */
    private void scheduleReminderTask(String taskId, ArrayList<Long> times, MethodChannel.Result result, Task task) {
        Context applicationContext = engineBinding.getApplicationContext();
        NotificationScheduler.scheduleLocalReminders(applicationContext, taskId, times)
                .addOnCompleteListener(scheduleTask -> replyOnScheduled(result, scheduleTask));
    }

    /**
     * Replies true once scheduling completes, whatever the task's outcome.
     */
    private static void replyOnScheduled(MethodChannel.Result result, Task task) {
        result.success(true);
    }

    private void cancelScheduleReminders(MethodCall call,
                                         MethodChannel.Result result) {

        Map<String, Object> arguments = (Map<String, Object>) call.arguments();

        AppLog.logMessage( "callCancelScheduleReminders arguments " + arguments);

        // Without "taskId" the call replies false. Otherwise the reply waits until the
        // cancellation task finishes.
        if (arguments.containsKey("taskId")) {
            // The key is "taskId", as in scheduleReminders.
            String taskId = (String) arguments.get("taskId");

            Context applicationContext = engineBinding.getApplicationContext();
            NotificationScheduler.cancelScheduledReminders(applicationContext, taskId)
                    .addOnCompleteListener(task -> replyOnCancelled(result, task));
        } else {
            result.success(false);
        }
    }

    /**
     * Replies true once cancellation completes, whatever the task's outcome.
     */
    private static void replyOnCancelled(MethodChannel.Result result, Task task) {
        result.success(true);
    }

    private void scheduleSyncData(MethodCall call,
                                  MethodChannel.Result result) {

        Map<String, Object> arguments = (Map<String, Object>) call.arguments();

        AppLog.logMessage( "scheduleSyncData arguments " + arguments);

        // Expects "timeOfDay" as an Integer in the argument map, as scheduleNotifications does.
        // The reply is true once scheduling returns.
        Integer timeOfDay = (Integer) arguments.get("timeOfDay");

        NotificationScheduler.scheduleSyncData(engineBinding.getApplicationContext(), timeOfDay);

        result.success(true);
    }

    private void cancelScheduleSyncData(MethodCall call,
                                        MethodChannel.Result result) {

        Map<String, Object> arguments = (Map<String, Object>) call.arguments();

        AppLog.logMessage( "cancelScheduleSyncData arguments " + arguments);

        // Cancelling takes no parameters, so the arguments are only logged, and the reply is true
        // once the scheduler call returns.
        NotificationScheduler.cancelSyncData(engineBinding.getApplicationContext());

        result.success(true);
    }

    /**
     * Uses the engine binding, so it is valid only after onAttachedToEngine.
     */
    private Context getAppContext() {
        return engineBinding.getApplicationContext();
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.engineBinding = binding;

        // Both channels share one name. The message channel carries native-to-Dart events, and the
        // method channel carries Dart-to-native calls handled by onMethodCall.
        this.channel = new BasicMessageChannel<Object>(
                binding.getBinaryMessenger(),
                "plugins.flutter.io/todo_plugin",
                StandardMessageCodec.INSTANCE
        );

        final MethodChannel channelC2S = new MethodChannel(
                binding.getBinaryMessenger(), "plugins.flutter.io/todo_plugin");

        channelC2S.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Registers for activity results and new intents, which the dialog, crop and new-intent
        // paths depend on.
        bindActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // After a configuration change the new binding must be stored and the listeners registered
        // on it again.
        bindActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // Unregisters both listeners. The activityBinding field itself keeps its last value.
        if(activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
            activityBinding.removeOnNewIntentListener(this);
        }
    }

    /**
     * Stores the binding for the activity-dependent calls and registers this object for activity
     * results and new intents. It runs on every attach or reattach.
     */
    void bindActivity(ActivityPluginBinding binding) {
        this.activityBinding = binding;
        binding.addActivityResultListener(this);
        binding.addOnNewIntentListener(this);
    }


}
