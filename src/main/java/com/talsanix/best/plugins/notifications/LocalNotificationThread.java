/*
 * Decides whether to post one reminder notification about the user's items, and which one. It runs
 * only when the user is logged in, making sure the item cache is loaded first. It reads the on/off
 * switches, theme and last-edit times stored by the Flutter side, and its own last-shown times
 * from "local_notifications_pref". It then waits for Firebase Remote Config and parses its
 * "local_notifications_configs" JSON. Five kinds of check run in a fixed order: due date, next
 * actions, inbox, schedule and waiting for. The first check that passes saves its last-shown time,
 * posts through NotificationScheduler.showNotification and ends the run, so one run posts at most
 * one notification.
 */
package com.talsanix.best.plugins.notifications;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.talsanix.best.R;
import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.appwidget.palette.ItemColors;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.common.PrefsWrapper;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.model.Item;
import com.talsanix.best.core.model.ItemFilter;
import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.plugins.preferences.FlutterPrefs;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds no state between runs; each call to run reads every setting afresh from preferences and
 * Remote Config.
 */
public class LocalNotificationThread extends Thread {

    private Context context;

    /**
     * Holds this thread's own "last shown" timestamps, one key per notification kind, apart from
     * the Flutter preferences that hold user settings and last-edit times.
     */
    private final PrefsWrapper preferences;

    LocalNotificationThread(Context context) {

        this.context = context;

        preferences = GIDApplication.createBridge("local_notifications_pref");
    }

    @Override
    public void run() {

        AppLog.logMessage("LocalNotificationThread run " + Thread.currentThread());

        try {

            // When no user is logged in, the run returns before touching the cache, preferences or
            // Remote Config.
            boolean isLogged = AuthManager.getInstance().isLoggedIn();
            if (!isLogged) {
                return;
            }

            // Make sure the cache is loaded
            if (!CacheManager.loaded) {
                // The cache is initialised and then synced only when CacheManager reports it is
                // not yet loaded, so the items read below are not empty just because this process
                // started cold.
                CacheManager.getInstance().initCache();
                CacheManager.getInstance().syncAll(false, false);
            }

            // Load items
            List<Item> filterItems = CacheManager.getInstance().getItems();
            AppLog.logMessage("items count " + filterItems.size());

            // The Flutter preference store supplies the user's settings: theme, per-kind switches
            // and the last time each list was changed.
            FlutterPrefs flutterPrefs = new FlutterPrefs(context);

            Map<String, ?> allFlutterPrefs = flutterPrefs.getAll();
            for (String key : allFlutterPrefs.keySet()) {
                AppLog.logMessage("LocalNotificationThread prefs " + key + " , " + allFlutterPrefs.get(key));
            }

            int color;

            int themeId = flutterPrefs.getInt("theme_id", 0);

            // A theme id outside the bounds of ItemColors.COLORS, such as -1 or COLORS.length,
            // falls back to index 0, so the array lookup below cannot throw.
            if (themeId >= ItemColors.COLORS.length || themeId < 0)
                themeId = 0;

            color = ItemColors.COLORS[themeId];

            // Each switch defaults to true, so a kind is turned off only when the Flutter side has
            // stored false for it.
            boolean enableNotiDueDate = flutterPrefs.getBoolean("remind_check_over_due_date_enabled", true);
            boolean enableNotiNextAction = flutterPrefs.getBoolean("remind_check_next_actions_enabled", true);
            boolean enableNotiInbox = flutterPrefs.getBoolean("remind_review_inbox_enabled", true);
            boolean enableNotiSchedule = flutterPrefs.getBoolean("remind_check_scheduled_enabled", true);
            boolean enableNotiWaitingFor = flutterPrefs.getBoolean("remind_review_delegated_enabled", true);

            long currentTime = System.currentTimeMillis();

            // A missing last-edit time reads as 0, the epoch, which makes the "days since edit"
            // gap very large and never blocks a notification.
            long lastManipulationTimeNextActions = flutterPrefs.getLong("last_manipulation_next_actions_time", 0L);
            long lastManipulationTimeInbox = flutterPrefs.getLong("last_manipulation_inbox_time", 0L);
            long lastManipulationTimeSchedule = flutterPrefs.getLong("last_manipulation_schedule_time", 0L);
            long lastManipulationTimeWaitingFor = flutterPrefs.getLong("last_manipulation_waiting_for_time", 0L);

            // A missing last-shown time also reads as 0, so on the first run no kind is held back
            // by its last-shown time.
            long lastTimeShowNotifyDueDate = preferences.getLong("last_show_notify_due_date_time", 0L);
            long lastTimeShowNotifyNextActions = preferences.getLong("last_show_notify_next_actions_time", 0L);
            long lastTimeShowNotifyInbox = preferences.getLong("last_show_notify_inbox_time", 0L);
            long lastTimeShowNotifySchedule = preferences.getLong("last_show_notify_schedule_time", 0L);
            long lastTimeShowNotifyWaitingFor = preferences.getLong("last_show_notify_waiting_for_time", 0L);

            // Wait for the remote config before reading it
            Task<?> fetchTask = FirebaseRemoteConfig.getInstance().fetch();
            // Tasks.await blocks until the fetch finishes and must not be called on the main
            // thread, which is why this work runs on a separate thread. A failed or interrupted
            // fetch throws, and the outer catch then ends the run without a notification.
            Tasks.await(fetchTask);

            // Activation must follow the fetch, because getString reads only activated values;
            // without it, freshly fetched values would not be seen in this run.
            Task<?> fetchTaskActivated = FirebaseRemoteConfig.getInstance().activate();
            Tasks.await(fetchTaskActivated);

            String strConfig = FirebaseRemoteConfig.getInstance().getString("local_notifications_configs");

            AppLog.logMessage("local_notifications_configs : " + strConfig);
            AppLog.logMessage("local_notifications_enable : " + enableNotiSchedule + " , "
                    + enableNotiNextAction + " , " + enableNotiInbox + " , " + enableNotiDueDate + " , " + enableNotiWaitingFor);

            AppLog.logMessage(String.format("last time show notify : %d , %d , %d , %d , %d",
                    lastTimeShowNotifyDueDate,
                    lastTimeShowNotifyNextActions,
                    lastTimeShowNotifyInbox,
                    lastTimeShowNotifySchedule,
                    lastTimeShowNotifyWaitingFor));

            // Check server config & show notify
            if (strConfig != null && strConfig.length() >= 2) {

                // Only a config longer than two characters is parsed. A two-character value such
                // as "{}" passes the outer test but posts nothing. Text that is not valid JSON
                // throws, and the outer catch ends the run.
                if (strConfig != null && strConfig.length() > 2) {

                    JSONObject notificationConfigs = new JSONObject(strConfig);
                    // optJSONObject gives null for a missing or non-object entry, and each check
                    // below treats null as "days" 0.
                    JSONObject dueDateConfig = notificationConfigs.optJSONObject("due_date");
                    JSONObject nextActionsConfig = notificationConfigs.optJSONObject("next_actions");
                    JSONObject inboxConfig = notificationConfigs.optJSONObject("inbox");
                    JSONObject scheduleConfig = notificationConfigs.optJSONObject("schedule");
                    JSONObject waitingForConfig = notificationConfigs.optJSONObject("waiting_for");

                    Resources res = context.getResources();

                    // Check notify due date & notify
                    if (enableNotiDueDate) {
                        // Unlike the other kinds, this check also runs when "days" is 0 or the
                        // "due_date" object is absent, and it ignores last-edit times. With 0 it
                        // fires on every run that finds matching items.
                        int days = dueDateConfig != null ? dueDateConfig.optInt("days", 0) : 0;

                        List<Item> taskListDueDate = filterTasks(filterItems, new ItemFilter.OrFilter(new ItemFilter.TodayFilter(), new ItemFilter.DueTodayFilter()));
                        if (taskListDueDate.size() > 0) {

                            // Both times are converted to whole day numbers by integer division,
                            // so the gap counts day boundaries crossed, not full 24-hour spans.
                            // For example, last shown at 23:59 of day 19000 and now at 00:01 of
                            // day 19001 gives a gap of 1.
                            long days_intervaled_time = (currentTime / DateUtils.DAY_IN_MILLIS) - (lastTimeShowNotifyDueDate / DateUtils.DAY_IN_MILLIS);
                            if (days <= days_intervaled_time) {

                                String strTitle = res.getString(R.string.notification_title);

                                String strLocalizedMessage;
                                // The message takes a singular form for exactly one item;
                                // otherwise the count is placed into the plural string with
                                // String.format.
                                if (taskListDueDate.size() == 1) {
                                    strLocalizedMessage = res.getString(R.string.notification_due_date_message_1);
                                } else {
                                    String strLocalizedMessageTemp = res.getString(R.string.notification_due_date_message_2);
                                    strLocalizedMessage = String.format(strLocalizedMessageTemp, taskListDueDate.size());
                                }
                                AppLog.logMessage(strLocalizedMessage);
                                // The last-shown time is saved before the notification is posted,
                                // so a failure inside showNotification still counts as shown and
                                // does not repeat on the next run.
                                preferences.putLong("last_show_notify_due_date_time", currentTime);
                                preferences.apply();

                                NotificationScheduler.showNotification(context, strTitle, strLocalizedMessage, color, NotificationScheduler.buildSelectionPayload(new Selection.EmptySelection()));
                                // Returning here is what keeps this to one notification per run: a
                                // due-date notification hides every later kind until a later run.
                                return;
                            }
                        }
                    }

                    // Check notify next actions & notify
                    if (enableNotiNextAction) {
                        // Without a "next_actions" object in the config days is 0.
                        int days = nextActionsConfig != null ? nextActionsConfig.optInt("days", 0) : 0;
                        // This kind stays off unless the config gives a positive "days" value.
                        if (days > 0) {

                            List<Item> taskListNextActions = filterTasks(filterItems, new ItemFilter.LabelFilter("1"));
                            if (taskListNextActions.size() > 0) {

                                // Both gaps must reach days. For example, with days 3, a last edit
                                // 4 day numbers ago and a last notification 2 day numbers ago, the
                                // second test fails and the check moves on to inbox.
                                if (days <= (currentTime / DateUtils.DAY_IN_MILLIS) - (lastManipulationTimeNextActions / DateUtils.DAY_IN_MILLIS) &&
                                        days <= (currentTime / DateUtils.DAY_IN_MILLIS) - (lastTimeShowNotifyNextActions / DateUtils.DAY_IN_MILLIS)) {

                                    String strTitle = res.getString(R.string.notification_title);
                                    // getString is reached only when optString found a non-empty
                                    // title, so it cannot throw for a missing key here; an empty
                                    // or absent title falls back to the app's default title.
                                    String strLocalizedTitle = nextActionsConfig.optString("title", "").isEmpty() ? strTitle : nextActionsConfig.getString("title");

                                    String strMessage = res.getString(R.string.notification_check_category_next_actions_message);
                                    String strLocalizedMessage = nextActionsConfig.optString("message", "").isEmpty() ? strMessage : nextActionsConfig.getString("message");
                                    AppLog.logMessage(strLocalizedMessage);

                                    preferences.putLong("last_show_notify_next_actions_time", currentTime);
                                    preferences.apply();

                                    // The payload carries the same "1" id that selected the items
                                    // above, wrapped as an ItemSelection.
                                    NotificationScheduler.showNotification(context, strLocalizedTitle, strLocalizedMessage, color, NotificationScheduler.buildSelectionPayload(new Selection.ItemSelection("1")));
                                    return;
                                }
                            }
                        }
                    }

                    // Check notify inbox & notify
                    if (enableNotiInbox) {
                        // Inbox follows the same rules as next actions: a positive "days", at
                        // least one matching item, and both the last-edit and the last-shown gaps
                        // at least days.
                        int days = inboxConfig != null ? inboxConfig.optInt("days", 0) : 0;
                        if (days > 0) {

                            List<Item> taskListInbox = filterTasks(filterItems, new ItemFilter.LabelFilter("0"));
                            if (taskListInbox.size() > 0) {

                                if (days <= (currentTime / DateUtils.DAY_IN_MILLIS) - (lastManipulationTimeInbox / DateUtils.DAY_IN_MILLIS) &&
                                        days <= (currentTime / DateUtils.DAY_IN_MILLIS) - (lastTimeShowNotifyInbox / DateUtils.DAY_IN_MILLIS)) {

                                    String strTitle = res.getString(R.string.notification_title);
                                    String strLocalizedTitle = inboxConfig.optString("title", "").isEmpty() ? strTitle : inboxConfig.getString("title");

                                    String strMessage = context.getResources().getString(R.string.notification_check_category_inbox_message);
                                    String strLocalizedMessage = inboxConfig.optString("message", "").isEmpty() ? strMessage : inboxConfig.getString("message");

                                    preferences.putLong("last_show_notify_inbox_time", currentTime);
                                    preferences.apply();

                                    NotificationScheduler.showNotification(context, strLocalizedTitle, strLocalizedMessage, color, NotificationScheduler.buildSelectionPayload(new Selection.ItemSelection("0")));
                                    return;
                                }
                            }
                        }
                    }

                    // Check notify schedule & notify
                    if (enableNotiSchedule) {
                        // Schedule uses the same pattern with its own config object, last-edit
                        // time and last-shown key, and the id "2" both for filtering and for the
                        // payload.
                        int days = scheduleConfig != null ? scheduleConfig.optInt("days", 0) : 0;
                        if (days > 0) {

                            List<Item> taskListSchedule = filterTasks(filterItems, new ItemFilter.LabelFilter("2"));
                            if (taskListSchedule.size() > 0) {

                                if (days <= (currentTime / DateUtils.DAY_IN_MILLIS) - (lastManipulationTimeSchedule / DateUtils.DAY_IN_MILLIS) &&
                                        days <= (currentTime / DateUtils.DAY_IN_MILLIS) - (lastTimeShowNotifySchedule / DateUtils.DAY_IN_MILLIS)) {

                                    String strTitle = res.getString(R.string.notification_title);
                                    String strLocalizedTitle = scheduleConfig.optString("title", "").isEmpty() ? strTitle : scheduleConfig.getString("title");

                                    String strMessage = context.getResources().getString(R.string.notification_check_category_schedule_message);
                                    String strLocalizedMessage = scheduleConfig.optString("message", "").isEmpty() ? strMessage : scheduleConfig.getString("message");
                                    AppLog.logMessage(strLocalizedMessage);

                                    preferences.putLong("last_show_notify_schedule_time", currentTime);
                                    preferences.apply();

                                    NotificationScheduler.showNotification(context, strLocalizedTitle, strLocalizedMessage, color, NotificationScheduler.buildSelectionPayload(new Selection.ItemSelection("2")));
                                    return;
                                }
                            }
                        }
                    }

                    // Check notify waiting for & notify
                    if (enableNotiWaitingFor) {
                        // Waiting for is the last check; if it also fails, the run ends with no
                        // notification and no timestamp changes.
                        int days = waitingForConfig != null ? waitingForConfig.optInt("days", 0) : 0;
                        if (days > 0) {

                            List<Item> taskListWaitingFor = filterTasks(filterItems, new ItemFilter.LabelFilter("3"));
                            if (taskListWaitingFor.size() > 0) {

                                if (days <= (currentTime / DateUtils.DAY_IN_MILLIS) - (lastManipulationTimeWaitingFor / DateUtils.DAY_IN_MILLIS) &&
                                        days <= (currentTime / DateUtils.DAY_IN_MILLIS) - (lastTimeShowNotifyWaitingFor / DateUtils.DAY_IN_MILLIS)) {

                                    String strTitle = res.getString(R.string.notification_title);
                                    String strLocalizedTitle = waitingForConfig.optString("title", "").isEmpty() ? strTitle : waitingForConfig.getString("title");

                                    String strMessage = context.getResources().getString(R.string.notification_check_category_waiting_for_message);
                                    String strLocalizedMessage = waitingForConfig.optString("message", "").isEmpty() ? strMessage : waitingForConfig.getString("message");
                                    AppLog.logMessage(strLocalizedMessage);

                                    preferences.putLong("last_show_notify_waiting_for_time", currentTime);
                                    preferences.apply();

                                    NotificationScheduler.showNotification(context, strLocalizedTitle, strLocalizedMessage, color, NotificationScheduler.buildSelectionPayload(new Selection.ItemSelection("3")));
                                    return;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Throwable ex) {

            // Any Throwable, including Remote Config, JSON, cache or resource errors, is logged
            // and ends the run silently; the thread is not restarted.
            ex.printStackTrace();
            AppLog.logMessage("LocalNotificationThread run error : " + ex.getMessage());
        }
    }

    /**
     * Returns a new list of the items that the filter accepts, in their original order. An empty
     * input gives an empty list, and the input list is not modified.
     */
    private static List<Item> filterTasks(List<Item> itemList, ItemFilter filter) {

        List<Item> result = new ArrayList<>();

        for (Item item : itemList) {
            if (filter.matches(item))
                result.add(item);
        }

        return result;
    }
}
