/*
 * Runs a home-screen list widget, showing either a sign-in prompt or a themed item list for each
 * widget id, and reacts to toolbar and row clicks. updateWidget is the central path: it checks
 * login, waits for the cache load through a local broadcast, turns the stored per-widget selection
 * into a toolbar title, then either builds fresh RemoteViews or patches the ones cached in
 * widgetStates. Per-widget selection and counters live in the "appwidget_item_list" preferences,
 * read and written by the static helpers at the end. Clicks come back as broadcasts into
 * onReceive, which opens activities through AppIntents or hands work to
 * ItemListItemJobIntentService, while scheduleUpdate sends requests through WidgetUpdateScheduler,
 * which batches them into updateWidget runs for every widget.
 */
package com.talsanix.best.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flutter.MainActivity;
import com.talsanix.best.R;
import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.appwidget.palette.ItemColors;
import com.talsanix.best.appwidget.services.ItemListItemJobIntentService;
import com.talsanix.best.appwidget.services.ItemListRemoteViewsService;
import com.talsanix.best.appwidget.util.AppIntents;
import com.talsanix.best.appwidget.util.WidgetClickBinder;
import com.talsanix.best.appwidget.util.WidgetTheme;
import com.talsanix.best.appwidget.util.WidgetThemeLoader;
import com.talsanix.best.analytics.WidgetAnalytics;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.common.PrefsWrapper;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.common.StringUtils;
import com.talsanix.best.core.logging.AppLog;

import java.util.HashMap;
import java.util.Map;

public class TodoAppWidgetProvider extends AppWidgetProvider {

    /**
     * Cached render state keyed by widget id; it lives only as long as the process, and a missing
     * entry makes the next update of that widget a full rebuild.
     */
    private static volatile Map<Integer, WidgetItemState> widgetStates = new HashMap<>();
    /**
     * Holds only the most recently built sign-in views, replaced on every signed-out update.
     */
    private static RemoteViews sharedViews;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppLog.logMessage("TodoAppWidgetProvider update " + System.currentTimeMillis());

        // Every system update is marked as forced, so the patch path in updateWidget also pushes
        // the cached views instead of only refreshing the list data.
        Bundle extras = new Bundle();
        extras.putBoolean("force", true);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, extras);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle extras) {
        if (!AuthManager.getInstance().isLoggedIn()) {
            // Dropping the cached state means the first update after sign-in finds no itemState
            // and builds the list layout from scratch instead of patching the sign-in views.
            if (widgetStates.containsKey(appWidgetId)) {
                widgetStates.remove(appWidgetId);
            }
            // The auth views are built for each widget id, which their click intents carry.
            sharedViews = buildAuthViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, sharedViews);
            return;
        }

        // Nothing is pushed to the widget on this path; it keeps what it last showed until the
        // retried update runs.
        if (!CacheManager.loaded) {
            // Retry the update once the data load has finished or failed.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.talsanix.best.intent.data.load.finished");
            intentFilter.addAction("com.talsanix.best.intent.data.load.failed");

            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Unregistering first makes each receiver fire once, whichever of the two
                    // actions arrives; every call made during loading registers its own receiver,
                    // capturing its widget id and extras.
                    localBroadcastManager.unregisterReceiver(this);
                    updateWidget(c, appWidgetManager, appWidgetId, extras);
                }
            };

            localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

            CacheManager.startLoad(context, false, false);
            return;
        }

        // loadSelection returns null when nothing is stored for this widget, and getSelectionTitle
        // can return null for a stored selection, so both cases reach the fallback below.
        Selection selection = loadSelection(appWidgetId);
        String selectionTitle = null;
        if (selection != null) {
            AppLog.logMessage("updateAppWidget " + appWidgetId + " , selection " + selection.toJson());
            selectionTitle = CacheManager.getInstance().getSelectionTitle(selection);
        }
        // The fallback stores Selection.ItemSelection("0") and calls updateWidget again, which
        // then reads that stored value; past this block selection is non-null, because a title was
        // found for it.
        if (selectionTitle == null) {
            saveSelection(appWidgetId, new Selection.ItemSelection("0"));
            updateWidget(context, appWidgetManager, appWidgetId, extras);
            return;
        }

        boolean force = false;

        WidgetItemState itemState = widgetStates.get(appWidgetId);
        // The theme is read on every update; its theme id is later used as an index into
        // ItemColors.COLORS.
        WidgetTheme widgetTheme = WidgetThemeLoader.loadTheme(context);
        int themeIndex = widgetTheme.getThemeId();
        boolean isDarkTheme = widgetTheme.isDarkTheme();

        // The layout differs between the two isDarkTheme values, so a change there needs freshly
        // built views rather than a patch.
        if (itemState == null || itemState.darkTheme != isDarkTheme) {
            RemoteViews views = buildListViews(context, appWidgetId, themeIndex, isDarkTheme, selectionTitle);

            // The list data is marked changed so the remote adapter reloads its rows, then the
            // whole new view tree replaces whatever the widget showed before.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, android.R.id.list);
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // The freshly built views are kept so later updates with the same dark flag can patch
            // them instead of rebuilding.
            itemState = new WidgetItemState(appWidgetId, views, true, themeIndex, isDarkTheme, selection);

            widgetStates.put(appWidgetId, itemState);
        } else {

            AppLog.logMessage("updateAppWidget with isDarkTheme  , " + selection + " , " + selectionTitle + " , " + themeIndex + " , " + isDarkTheme);

            // RemoteViews records each setter as an action, so the cached views keep accumulating
            // the latest color and title and can be pushed again in full.
            if (themeIndex != itemState.themeIndex) {
                itemState.themeIndex = themeIndex;
                applyToolbarColor(context, itemState.views, themeIndex);

                force = true;
            }

            // Example: theme id unchanged, selection equal and no "force" key leaves force false,
            // so the widget only gets the list refresh below.
            if (!selection.equals(itemState.selection)) {
                itemState.selection = selection;
                setToolbarTitle(context, itemState.views, selectionTitle);

                force = true;
            }

            // Only the key's presence counts, not its value; onUpdate and scheduleUpdate(true) add
            // it, while onAppWidgetOptionsChanged passes the options bundle itself.
            if (extras != null && extras.containsKey("force")) {
                force = true;
            }

            AppLog.logMessage("updateAppWidget with force ========== " + force);

            if (force) {
                appWidgetManager.updateAppWidget(appWidgetId, itemState.views);
            }

            // The list is refreshed on every patch-path update, forced or not, so row content
            // follows data changes even when the toolbar is untouched.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, android.R.id.list);
        }


    }

    /**
     * Always uses the light layout with toolbar color COLORS[0], hides the spinner, the add button
     * and the list, and shows the sign-in texts in the empty-state views.
     */
    public static RemoteViews buildAuthViews(Context context, int appWidgetId) {
        int layout = R.layout.appwidget_item_list_light;

        RemoteViews views = new RemoteViews(context.getPackageName(), layout);

        views.setImageViewResource(R.id.appwidget_toolbar_background, R.drawable.appwidget_toolbar_background);
        views.setInt(R.id.appwidget_toolbar_background, "setColorFilter", ItemColors.COLORS[0]);
        WidgetClickBinder appwidgetClickBinder = new WidgetClickBinder(context, TodoAppWidgetProvider.class, appWidgetId);

        views.setInt(R.id.appwidget_toolbar_logo, "setBackgroundResource", R.drawable.appwidget_ripple_dark);
        views.setTextViewText(R.id.appwidget_toolbar_title, context.getText(R.string.appwidget_auth_actionbar_title));
        views.setTextColor(R.id.appwidget_toolbar_title, Color.WHITE);
        views.setInt(R.id.appwidget_toolbar_title, "setBackgroundResource", R.drawable.appwidget_ripple_dark);

        views.setViewVisibility(R.id.appwidget_toolbar_spinner, View.GONE);

        views.setViewVisibility(R.id.appwidget_toolbar_add, View.GONE);

        // The logo click comes back through onReceive to handleItemMenu with android.R.id.home,
        // the same route as in the list layout.
        appwidgetClickBinder.setClickIntent(views, R.id.appwidget_toolbar_logo, "com.talsanix.best.appwidget.options_item_selected", android.R.id.home);

        views.setViewVisibility(android.R.id.list, View.GONE);

        views.setTextViewText(R.id.empty_title, context.getText(R.string.appwidget_auth_title));
        views.setTextViewText(R.id.empty_text, context.getText(R.string.appwidget_auth_text));
        // Black with alpha 0xdd (221 of 255), the same text color applyThemeColors uses for the
        // light theme.
        views.setTextColor(R.id.empty_title, 0xdd000000);
        views.setTextColor(R.id.empty_text, 0xdd000000);
        views.setViewVisibility(R.id.empty_title, View.VISIBLE);
        views.setViewVisibility(R.id.empty_text, View.VISIBLE);

        views.setImageViewResource(R.id.list_background, R.drawable.widget_list_background);
        views.setInt(R.id.list_background, "setColorFilter", Color.WHITE);
        // Tapping the title launches MainActivity; the widget id as request code keeps a separate
        // PendingIntent per widget, and with flags 0 an existing matching PendingIntent is reused
        // with its old extras.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context, MainActivity.class));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("flutter_view_transparent", false);

        views.setOnClickPendingIntent(R.id.appwidget_toolbar_title,
                PendingIntent.getActivity(context, appWidgetId, intent, 0));

        return views;
    }

    /**
     * isDarkTheme picks the dark or light layout. Colors and title are applied last by the same
     * helpers updateWidget uses to patch cached views.
     */
    public static RemoteViews buildListViews(Context context, int appWidgetId, int themeIndex, boolean isDarkTheme, String selectionTitle) {
        // The dark flag is the only input that picks the layout, which is why updateWidget
        // rebuilds when it changes.
        int layout = isDarkTheme ? R.layout.gid_app_widget_item_list_dark : R.layout.appwidget_item_list_light;

        RemoteViews views = new RemoteViews(context.getPackageName(), layout);

        WidgetClickBinder appwidgetClickBinder = new WidgetClickBinder(context, TodoAppWidgetProvider.class, appWidgetId);

        views.setImageViewResource(R.id.appwidget_toolbar_background, R.drawable.appwidget_toolbar_background);

        views.setInt(R.id.appwidget_toolbar_logo, "setBackgroundResource", R.drawable.appwidget_ripple_dark);

        views.setTextColor(R.id.appwidget_toolbar_title, Color.WHITE);
        views.setInt(R.id.appwidget_toolbar_title, "setBackgroundResource", R.drawable.appwidget_ripple_dark);

        views.setInt(R.id.appwidget_toolbar_spinner, "setBackgroundResource", R.drawable.appwidget_ripple_dark);
        views.setViewVisibility(R.id.appwidget_toolbar_spinner, View.VISIBLE);

        views.setInt(R.id.appwidget_toolbar_add, "setBackgroundResource", R.drawable.appwidget_ripple_dark);
        views.setViewVisibility(R.id.appwidget_toolbar_add, View.VISIBLE);

        appwidgetClickBinder.setClickIntent(views, R.id.appwidget_toolbar_logo, "com.talsanix.best.appwidget.options_item_selected", android.R.id.home);
        appwidgetClickBinder.setClickIntent(views, R.id.appwidget_toolbar_add, "com.talsanix.best.appwidget.options_item_selected", R.id.appwidget_toolbar_add);

        views.setImageViewResource(R.id.list_background, R.drawable.widget_list_background);

        Intent rvService = new Intent(context, ItemListRemoteViewsService.class);
        rvService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent.filterEquals ignores extras, so putting the intent's own URI form into its data
        // makes the adapter intent differ per widget id; otherwise all widgets could share one
        // RemoteViewsService factory.
        rvService.setData(Uri.parse(rvService.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(android.R.id.list, rvService);
        views.setViewVisibility(android.R.id.list, View.VISIBLE);
        // The empty view is shown by the platform whenever the adapter reports no rows.
        views.setEmptyView(android.R.id.list, android.R.id.empty);
        views.setTextViewText(R.id.empty_title, context.getText(R.string.appwidget_empty_state_title));
        views.setTextViewText(R.id.empty_text, context.getText(R.string.appwidget_empty_state_message));

        // Tapping the empty state sends the same menu id as the add button, so it opens the
        // add-item flow.
        appwidgetClickBinder.setClickIntent(views, android.R.id.empty, "com.talsanix.best.appwidget.options_item_selected", R.id.appwidget_toolbar_add);

        // Row clicks arrive as ITEM_LIST_ITEM broadcasts carrying the widget id, which onReceive
        // forwards to the job service; FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // PendingIntent for this widget.
        Intent i = new Intent("com.talsanix.best.appwidget.action.ITEM_LIST_ITEM", null, context, TodoAppWidgetProvider.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setPendingIntentTemplate(android.R.id.list, PendingIntent
                .getBroadcast(context, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT));

        // Title and spinner open the configure activity in change-selection mode for this widget.
        Intent intent = new Intent(context, ItemListAppWidgetConfigure.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(ItemListAppWidgetConfigure.changeSelectionExtra, true);

        PendingIntent changeSelectionPendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.appwidget_toolbar_title, changeSelectionPendingIntent);
        views.setOnClickPendingIntent(R.id.appwidget_toolbar_spinner, changeSelectionPendingIntent);

        // The color and title setters run last, after the layout-wide setup, and are the same ones
        // the patch path in updateWidget reuses on cached views.
        applyThemeColors(context, views, isDarkTheme);
        applyToolbarColor(context, views, themeIndex);
        setToolbarTitle(context, views, selectionTitle);

        return views;
    }

    /**
     * Called only from buildListViews, since any change of the dark flag leads to a full rebuild
     * rather than a patch.
     */
    public static void applyThemeColors(Context context, RemoteViews views, boolean isDarkTheme) {
        if (isDarkTheme) {
            views.setTextColor(R.id.empty_title, Color.WHITE);
            views.setTextColor(R.id.empty_text, Color.WHITE);
        } else {
            views.setTextColor(R.id.empty_title, 0xdd000000);
            views.setTextColor(R.id.empty_text, 0xdd000000);
        }

        // 0xFF303030 is an opaque dark gray, used for the list background when isDarkTheme is true.
        views.setInt(R.id.list_background, "setColorFilter", isDarkTheme ? 0xFF303030 : Color.WHITE);
    }

    /**
     * colorIndex must be a valid index into ItemColors.COLORS; an index outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void applyToolbarColor(Context context, RemoteViews views, int colorIndex) {

        views.setInt(R.id.appwidget_toolbar_background, "setColorFilter", ItemColors.COLORS[colorIndex]);
    }

    public static void setToolbarTitle(Context context, RemoteViews views, String title) {
        views.setTextViewText(R.id.appwidget_toolbar_title, title);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The options bundle stands in for extras, so this update is forced only if that bundle
        // happens to hold a "force" key.
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatch is handled here instead of by the base class; only the options-changed action
        // is passed on to super.
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        AppLog.logMessage("TodoAppWidgetProvider onReceive: " + action +
                " : " + extras +
                " , " + (extras != null ? extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID) : "false") +
                " , " + (extras != null ? extras.containsKey("menu_item_id") : "false"));
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (extras != null) {
                // An update broadcast without extras or with an empty id array does nothing.
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                }
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
            // The base class hands it to onAppWidgetOptionsChanged.
            super.onReceive(context, intent);
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            onEnabled(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)
                && extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            // The deleted action is handled only when it carries a single EXTRA_APPWIDGET_ID,
            // which is wrapped into a one-element array.
            onDeleted(context, new int[]{extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)});
        } else if ("com.talsanix.best.appwidget.options_item_selected".equals(action) && extras != null
                && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)
                && extras.containsKey("menu_item_id")) {
            // Both toolbar buttons and the empty state reach this branch; the menu id chooses the
            // action in handleItemMenu.
            handleItemMenu(context, intent, extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID), extras.getInt("menu_item_id"));
        } else if ("com.talsanix.best.appwidget.action.ITEM_LIST_ITEM".equals(action)) {
            // The row click's extras are forwarded unchanged; job id 1311 is shared with
            // sendCloseActionMode, as JobIntentService expects one job id per service class.
            AppLog.logMessage("enqueueWork " + extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            Intent jobIntent = new Intent();
            jobIntent.putExtras(extras);
            JobIntentService.enqueueWork(context, ItemListItemJobIntentService.class, 1311, jobIntent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // For each removed widget both per-widget keys are removed and one removal event is
            // logged.
            PrefsWrapper prefs = GIDApplication.createBridge("appwidget_item_list");
            prefs.remove(selectionKey(appWidgetId));
            prefs.remove(listShownKey(appWidgetId));
            prefs.apply();

            WidgetAnalytics.instance.logWidgetRemoved();
        }
    }

    private void handleItemMenu(Context context, Intent intent, int appWidgetId, int actionMenuId) {
        AppLog.logMessage("handleItemMenu " + actionMenuId);
        // The stored selection, which is null when none has been saved, is passed to the launcher,
        // and then the job service is told to close the widget's action mode.
        if (actionMenuId == android.R.id.home) {
            AppIntents.openLauncher(context, loadSelection(appWidgetId));

            sendCloseActionMode(context, appWidgetId);
        } else if (actionMenuId == R.id.appwidget_toolbar_add) {

            // The add flow and its analytics event both use the widget's stored selection.
            Selection selection = loadSelection(appWidgetId);

            AppIntents.openAddItem(context, selection);

            WidgetAnalytics.instance.logWidgetOpen("add", selection);
        }
    }

    /**
     * Carries only the widget id and the close_action_mode flag, through the same job id as row
     * clicks.
     */
    public static void sendCloseActionMode(Context context, int appWidgetId) {
        Intent jobIntent = new Intent();
        jobIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        jobIntent.putExtra("close_action_mode", true);
        JobIntentService.enqueueWork(context, ItemListItemJobIntentService.class, 1311, jobIntent);
    }

    /**
     * Selection and list-shown keys are built per widget id with StringUtils.concat, and onDeleted
     * removes both for a deleted widget.
     */
    public static String selectionKey(int appWidgetId) {
        return StringUtils.concat("selection", appWidgetId);
    }

    public static String listShownKey(int appWidgetId) {
        return StringUtils.concat("list_shown", appWidgetId);
    }

    /**
     * Returns null when nothing is stored; otherwise the stored JSON is turned back into a
     * Selection through Selection.fromJson.
     */
    public static Selection loadSelection(int appWidgetId) {
        PrefsWrapper prefs = GIDApplication.createBridge("appwidget_item_list");
        String json = prefs.getString(selectionKey(appWidgetId), null);
        return json != null ? Selection.fromJson(json) : null;
    }

    /**
     * apply() writes the preference asynchronously; every save also logs the selection as the
     * current page.
     */
    public static void saveSelection(int appWidgetId, Selection selection) {
        PrefsWrapper prefs = GIDApplication.createBridge("appwidget_item_list");
        prefs.putString(selectionKey(appWidgetId), selection.toJson());
        prefs.apply();

        WidgetAnalytics.instance.logCurrentPage(selection);
    }

    /**
     * Without force the bundle stays empty, so the patch path only refreshes the list unless the
     * theme or selection changed.
     */
    public static synchronized void scheduleUpdate(Context context, boolean force) {
        Bundle extras = new Bundle();
        if (force) {
            extras.putBoolean("force", true);
        }
        WidgetUpdateScheduler.getInstance().schedule(context, extras);
    }

    /**
     * The counter defaults to 0 until incrementWidgetCount first stores a value.
     */
    public static int getWidgetCount() {
        PrefsWrapper prefs = GIDApplication.createBridge("appwidget_item_list");
        return prefs.getInt("num_widget_created", 0);
    }

    /**
     * Reads true until markFirstOpenDone has stored false.
     */
    public static boolean isFirstOpen() {
        PrefsWrapper prefs = GIDApplication.createBridge("appwidget_item_list");
        return prefs.getBoolean("is_first_open_widget", true);
    }

    public static void markFirstOpenDone() {
        PrefsWrapper prefs = GIDApplication.createBridge("appwidget_item_list");

        prefs.putBoolean("is_first_open_widget", false).apply();
    }

    /**
     * Read, add one, write back: a first call stores 1.
     */
    public static void incrementWidgetCount() {
        PrefsWrapper prefs = GIDApplication.createBridge("appwidget_item_list");

        int counter = prefs.getInt("num_widget_created", 0);

        prefs.putInt("num_widget_created", ++counter);

        prefs.apply();
    }

}
