/*
 * Builds the rows of an Android collection widget that lists cached to-do items for one widget id.
 * reloadData, run from onCreate and onDataSetChanged, loads the theme and the widget's saved
 * Selection, keeps the cached items its ItemFilter accepts and sorts them with ItemComparator. For
 * an ItemSelection whose id is "2" it also interleaves DueSection header rows, and getViewAt
 * renders each row as either an item row or a section header. Static maps keyed by widget id,
 * backed by one preferences store, hold each widget's selected item ids and pending completion
 * timestamps. handleAction updates those maps from click fill-in intents, and finishCompletion
 * finalizes a completion three seconds later unless it was undone.
 */
package com.talsanix.best.appwidget.list;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Toast;

import com.talsanix.best.R;
import com.talsanix.best.analytics.WidgetAnalytics;
import com.talsanix.best.appwidget.TodoAppWidgetProvider;
import com.talsanix.best.appwidget.palette.ItemColors;
import com.talsanix.best.appwidget.util.AppIntents;
import com.talsanix.best.appwidget.util.WidgetTheme;
import com.talsanix.best.appwidget.util.WidgetThemeLoader;
import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.common.PrefsWrapper;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.common.StringUtils;
import com.talsanix.best.core.model.Category;
import com.talsanix.best.core.model.DueDate;
import com.talsanix.best.core.model.Filter;
import com.talsanix.best.core.model.Item;
import com.talsanix.best.core.model.ItemFilter;
import com.talsanix.best.core.model.Label;
import com.talsanix.best.core.model.Priority;
import com.talsanix.best.core.model.Project;
import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("ConstantConditions")
public class ItemListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Items this combined filter accepts get the fixed due colour 0xffe53935 in getViewAt; every
     * other due date takes the theme's palette colour.
     */
    private static final ItemFilter overdueFilter = new ItemFilter.AndFilter(
            new ItemFilter.TodayFilter(), new ItemFilter.DueTodayFilter());
    /**
     * Static, so it is shared by every factory in the process: widget id to a concurrent set of
     * selected item ids. getSelectedItems fills it lazily from preferences, and onDestroy drops
     * the widget's entry.
     */
    public static volatile ConcurrentHashMap<Integer, Set<String>> selectedItemsByWidget = new ConcurrentHashMap<>();
    /**
     * Widget id to a map of item id to the System.currentTimeMillis value taken when the item was
     * ticked. The timestamp lets finishCompletion tell whether the completion it was scheduled for
     * is still the pending one.
     */
    public static volatile ConcurrentHashMap<Integer, Map<String, Long>> completedItemsByWidget = new ConcurrentHashMap<>();

    private Context context;
    private int widgetId;
    /**
     * Holds Item and DueSection objects mixed; getViewAt picks the layout by instanceof.
     * reloadData clears and refills this same list in place rather than replacing it.
     */
    private volatile List<Object> rows = new ArrayList<>();
    /**
     * Null means no filtering, so every cached item is listed.
     */
    private ItemFilter itemFilter;
    private Selection currentSource;
    private WidgetTheme theme;
    private int themeResId;

    /**
     * Data is not loaded here; onCreate does that. The placeholder theme, id 0 and light, lets
     * getViewAt index ItemColors before the first reload.
     */
    public ItemListRemoteViewsFactory(Context context, int widgetId) {
        logWithThread("ItemListRemoteViewsFactory create " + widgetId);
        this.context = context;
        this.widgetId = widgetId;
        rows.clear();
        theme = new WidgetTheme(0, false);
        themeResId = 0;
    }

    @Override
    public void onCreate() {
        logWithThread("ItemListRemoteViewsFactory onCreate");
        reloadData();
    }

    @Override
    public void onDataSetChanged() {
        logWithThread("ItemListRemoteViewsFactory onDataSetChanged");
        // Runs after notifyAppWidgetViewDataChanged, which handleAction calls for this widget, so
        // each tick or untick rebuilds rows.
        reloadData();
    }

    @Override
    public void onDestroy() {
        rows.clear();
        selectedItemsByWidget.remove(widgetId);
        // Every static helper opens the bridge under this same name, so the selection and
        // completion keys removed here are the ones they read and write.
        PrefsWrapper prefs = GIDApplication.createBridge("item_list_remote_views_factory");
        prefs.remove(selectedItemsKey(widgetId));
        prefs.remove(completedItemsKey(widgetId));
        // The removals take effect only through this apply, so it must stay after both remove
        // calls.
        prefs.apply();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews views;
        // rows can shrink between getCount and this call, for example while reloadData clears it.
        // An out-of-range position then gets a blank item row instead of throwing.
        if (position >= rows.size()) {
            views = new RemoteViews(context.getPackageName(), R.layout.gid_app_widget_item_list_row_item);
            return views;
        }
        if (rows.get(position) instanceof Item) {
            views = new RemoteViews(context.getPackageName(), R.layout.gid_app_widget_item_list_row_item);
            Item item = (Item) rows.get(position);
            views.setTextViewText(R.id.text, item.getTitle());
            if (item.due != null) {
                views.setViewVisibility(R.id.group_due_date, View.VISIBLE);
                views.setTextViewText(R.id.due_date, item.due.toString());
                int dueColor;
                if (overdueFilter.matches(item)) {
                    dueColor = 0xffe53935;
                } else {
                    // The palette holds 24 colours, so the theme id must lie in 0 to 23.
                    dueColor = ItemColors.COLORS[theme.getThemeId()];
                }
                views.setTextColor(R.id.due_date, dueColor);
                views.setInt(R.id.due_date_color, "setColorFilter", dueColor);
            } else {
                views.setViewVisibility(R.id.group_due_date, View.GONE);
            }

            Category category;
            // The category chip is hidden when the widget's source is an ItemSelection whose id
            // equals this item's category id. Otherwise the category is looked up in the cache,
            // and an id the cache doesn't know hides the chip.
            if (currentSource instanceof Selection.ItemSelection && item.getCategoryId().equals(currentSource.getId())) {
                category = null;
            } else {
                category = CacheManager.getInstance().getCategory(item.getCategoryId());
            }
            if (category != null) {
                views.setViewVisibility(R.id.group_category, View.VISIBLE);
                views.setTextViewText(R.id.category, category.getTitle());
                if (theme.isDarkTheme()) {
                    views.setTextColor(R.id.category, Color.WHITE);
                } else {
                    views.setTextColor(R.id.category, 0xdd000000);
                }
                views.setInt(R.id.category_color, "setColorFilter", category.getColor());
            } else {
                views.setViewVisibility(R.id.group_category, View.GONE);
            }

            Project project;
            // Same rule for projects: a ListSelection source whose id equals the item's project id
            // hides the project chip.
            if (currentSource instanceof Selection.ListSelection && item.getProjectId().equals(currentSource.getId())) {
                project = null;
            } else {
                project = CacheManager.getInstance().getProject(item.getProjectId());
            }
            if (project != null) {
                views.setViewVisibility(R.id.group_project, View.VISIBLE);
                views.setTextViewText(R.id.project, project.getTitle());
                if (theme.isDarkTheme()) {
                    views.setTextColor(R.id.project, Color.WHITE);
                } else {
                    views.setTextColor(R.id.project, 0xdd000000);
                }
                views.setInt(R.id.project_color, "setColorFilter", project.getColor());
            } else {
                views.setViewVisibility(R.id.group_project, View.GONE);
            }

            // A negative priorityId is clamped to 0 before it indexes Priority.values(); for
            // example, -1 reads values()[0].
            int priorityIndex = item.priorityId;
            if (priorityIndex < 0) {
                priorityIndex = 0;
            }
            int textColor = theme.isDarkTheme() ? Color.WHITE : 0xdd000000;
            int priorityIcon;
            Priority priority = Priority.values()[priorityIndex];
            Intent toggleIntent = new Intent();
            toggleIntent.putExtra("item_id", item.getId());
            if (item.completed) {
                int color = textColor;
                // Completed rows keep the colour but halve its alpha. White 0xffffffff becomes
                // 0x7fffffff (255/2 = 127), and 0xdd000000 becomes 0x6e000000 (221/2 = 110).
                textColor = Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color));
                // setPaintFlags replaces all flags, so the unticked branch must set anti-aliasing
                // alone. That clears a strike-through the host's reused view may still carry.
                views.setInt(R.id.text, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                // handleAction reads "uncomplete" or "complete" from this fill-in intent to decide
                // which way to toggle; exactly one is set per row.
                toggleIntent.putExtra("uncomplete", true);
                if (priority == Priority.HIGH) {
                    priorityIcon = R.drawable.priority_high_checkmark_checked;
                } else if (priority == Priority.MEDIUM) {
                    priorityIcon = R.drawable.priority_medium_checkmark_checked;
                } else if (priority == Priority.LOW) {
                    priorityIcon = R.drawable.priority_low_checkmark_checked;
                } else {
                    priorityIcon = R.drawable.priority_none_checkmark_checked;
                }
            } else {
                views.setInt(R.id.text, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                toggleIntent.putExtra("complete", true);
                if (priority == Priority.HIGH) {
                    priorityIcon = R.drawable.priority_high_checkmark_unchecked;
                } else if (priority == Priority.MEDIUM) {
                    priorityIcon = R.drawable.priority_medium_checkmark_unchecked;
                } else if (priority == Priority.LOW) {
                    priorityIcon = R.drawable.priority_low_checkmark_unchecked;
                } else {
                    priorityIcon = R.drawable.priority_none_checkmark_unchecked;
                }
            }
            views.setTextColor(R.id.text, textColor);
            views.setImageViewResource(R.id.priority_checkmark_icon, priorityIcon);
            // The fill-in intent is merged into the widget's pending-intent template. Its item_id
            // plus the toggle flag route the tap to the completion branches of handleAction.
            views.setOnClickFillInIntent(R.id.priority_checkmark_icon, toggleIntent);

            // The probe Label carries only the folder's id, so removal needs Label equality to
            // ignore the name and colour passed here.
            ArrayList<Label> labels = CacheManager.getInstance().getLabels(item.getLabelIds());
            if (!labels.isEmpty() && currentSource instanceof Selection.FolderSelection) {
                labels.remove(new Label(currentSource.getId(), null, -1, false, -1, null));
            }

            // All labels go into one string separated by single spaces, each title coloured with
            // its own span. For example, "Work" and "Home" give "Work Home" with spans [0,4) and
            // [5,9). Spans are collected first because the SpannableString can only be built once
            // the whole text is known.
            SpannableString labelsText = null;
            if (labels.size() > 0) {
                StringBuilder builder = new StringBuilder();
                List<SpanEntry> spans = new ArrayList<>();

                for (Label label : labels) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }

                    int start = builder.length();
                    builder.append(label.getTitle());
                    int end = builder.length();

                    spans.add(new SpanEntry(new ForegroundColorSpan(label.getColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
                }

                labelsText = new SpannableString(builder.toString());
                for (SpanEntry entry : spans) {
                    labelsText.setSpan(entry.span, entry.start, entry.end, entry.flags);
                }
            }
            // With a due date the labels move to the second group and item_gap_2 is shown; without
            // one they take the first group. Only one group is ever visible.
            if (labelsText != null && labelsText.length() > 0) {
                int labelsId, labelColorId;
                if (item.due != null) {
                    views.setViewVisibility(R.id.group_label_1, View.GONE);
                    views.setViewVisibility(R.id.group_label_2, View.VISIBLE);
                    views.setViewVisibility(R.id.item_gap_2, View.VISIBLE);
                    labelsId = R.id.labels_2;
                    labelColorId = R.id.label_color_2;
                } else {
                    views.setViewVisibility(R.id.group_label_2, View.GONE);
                    views.setViewVisibility(R.id.group_label_1, View.VISIBLE);
                    views.setViewVisibility(R.id.item_gap_2, View.GONE);
                    labelsId = R.id.labels_1;
                    labelColorId = R.id.label_color_1;
                }
                views.setTextViewText(labelsId, labelsText);
                if (theme.isDarkTheme()) {
                    views.setInt(labelColorId, "setColorFilter", Color.WHITE);
                } else {
                    views.setInt(labelColorId, "setColorFilter", 0xff7b7f8a);
                }
            } else {
                if (item.due == null) {
                    // INVISIBLE still occupies layout space, unlike GONE, so a row with neither
                    // labels nor a due date keeps the height of group_label_1.
                    views.setViewVisibility(R.id.group_label_1, View.INVISIBLE);
                } else {
                    views.setViewVisibility(R.id.group_label_1, View.GONE);
                }
                views.setViewVisibility(R.id.group_label_2, View.GONE);
            }

            // This intent carries only item_id, with no toggle flag, so a tap on the row body
            // reaches the open-editor branch of handleAction.
            views.setOnClickFillInIntent(R.id.item, new Intent().putExtra("item_id", item.getId()));
            // A selected row is filled with the theme's palette colour; otherwise the background
            // drawable follows the dark or light theme.
            if (isSelected(widgetId, item.getId())) {
                views.setInt(R.id.item, "setBackgroundColor", ItemColors.COLORS[theme.getThemeId()]);
            } else if (theme.isDarkTheme()) {
                views.setInt(R.id.item, "setBackgroundResource", R.drawable.appwidget_item_background_dark);
            } else {
                views.setInt(R.id.item, "setBackgroundResource", R.drawable.appwidget_item_background_light);
            }
            if (theme.isDarkTheme()) {
                views.setInt(R.id.item_divider, "setColorFilter", 0x1fffffff);
            } else {
                views.setInt(R.id.item_divider, "setColorFilter", 0x1f000000);
            }
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.gid_app_widget_item_list_row_section);
            // Every row that is not an Item is assumed to be a DueSection, as reloadData adds only
            // these two types.
            DueSection section = (DueSection) rows.get(position);
            String title = section.getTitle(context.getResources());
            String dateLabel = section.getDateLabel();
            // The date label follows the title after two spaces and gets a second text style. For
            // a five-letter title the date span starts at 7, and the title span covers [0,5).
            if (dateLabel != null) {
                StringBuilder builder = new StringBuilder(title);
                builder.append("  ");
                int start = builder.length();
                builder.append(dateLabel);
                int end = builder.length();
                SpannableString spannable = new SpannableString(builder.toString());
                if (theme.isDarkTheme()) {
                    spannable.setSpan(new TextAppearanceSpan(context, R.style.SectionItemTextDark), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new TextAppearanceSpan(context, R.style.SectionItemTextDark2), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.setSpan(new TextAppearanceSpan(context, R.style.SectionItemTextLight), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new TextAppearanceSpan(context, R.style.SectionItemTextLight2), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                views.setTextViewText(android.R.id.title, spannable);
            } else {
                SpannableString spannable = new SpannableString(title);
                if (theme.isDarkTheme()) {
                    spannable.setSpan(new TextAppearanceSpan(context, R.style.SectionItemTextDark), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.setSpan(new TextAppearanceSpan(context, R.style.SectionItemTextLight), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                views.setTextViewText(android.R.id.title, spannable);
            }
            if (theme.isDarkTheme()) {
                views.setInt(R.id.item_divider, "setColorFilter", 0x1fffffff);
            } else {
                views.setInt(R.id.item_divider, "setColorFilter", 0x1f000000);
            }
        }
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.gid_app_widget_item_list_row_loading);
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are used, the item row and the section header; the blank out-of-range row
        // reuses the item layout.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so after a reload the same position reports the same id whatever
        // row it now holds.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public static void handleAction(Context context, Bundle extras) {
        // Without a widget id in the extras, INVALID_APPWIDGET_ID is used as the map key.
        int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Set<String> selected = getSelectedItems(widgetId);
        if (extras.getBoolean("close_action_mode", false)) {
            // Closing the action mode empties the live set held in selectedItemsByWidget, so the
            // next getViewAt no longer highlights any row.
            selected.clear();
        } else {
            final String itemId = extras.getString("item_id");
            // Anything other than closing the action mode needs an item id; without one nothing
            // happens.
            if (itemId == null) {
                return;
            }

            Map<String, Long> completed = getCompletedItems(widgetId);
            // One timestamp is both stored and captured by the delayed task. finishCompletion acts
            // only if the stored value still equals it.
            final long completedTime = System.currentTimeMillis();
            if (extras.getBoolean("complete", false)) {
                completed.put(itemId, completedTime);
                saveCompletedItems(widgetId, completed);
                CacheManager.getInstance().completeTasks(Arrays.asList(itemId));
                // The list view id android.R.id.list makes the host call onDataSetChanged, so the
                // ticked row is redrawn at once.
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, android.R.id.list);
                // Finish the completion after a delay unless it was undone meanwhile
                Handler handler = new Handler(Looper.getMainLooper());
                // The delayed task runs 3000 ms later on the main looper; an uncomplete arriving
                // in that window removes the entry it checks for.
                handler.postDelayed(() -> ItemListRemoteViewsFactory.finishCompletion(widgetId, itemId, completedTime, context), 3000);
            } else if (extras.getBoolean("uncomplete", false)) {
                // Unticking works only while the completion is still pending. Once
                // finishCompletion has removed the entry, an "uncomplete" tap changes nothing.
                if (completed.containsKey(itemId)) {
                    completed.remove(itemId);
                    saveCompletedItems(widgetId, completed);
                    CacheManager.getInstance().uncompleteTasks(Arrays.asList(itemId));
                    AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, android.R.id.list);
                }
            } else {
                // Open item editor
                AppIntents.openItemEditor(context, itemId);
                WidgetAnalytics.instance.logWidgetOpen("edit", TodoAppWidgetProvider.loadSelection(widgetId));
            }
        }
    }

    /**
     * Suppose an item is ticked at t, unticked and ticked again at t+1000. The first task runs at
     * t+3000, finds t+1000 stored and does nothing; the second task finishes the item at t+4000.
     */
    private static void finishCompletion(int widgetId, String itemId, long completedTime, Context context) {
        Map<String, Long> completed = getCompletedItems(widgetId);
        // get returns a Long that is unboxed for ==, so the check compares values, not object
        // identity.
        if (completed.containsKey(itemId) && completed.get(itemId) == completedTime) {
            completed.remove(itemId);
            saveCompletedItems(widgetId, completed);
            WidgetAnalytics.instance.finishTaskAsync(itemId);
            // Done only after the entry is removed and saved, so a redraw triggered by the cache
            // no longer sees the item as pending.
            CacheManager.getInstance().finishTasks(Arrays.asList(itemId), true);
            Toast.makeText(context, R.string.event_type_item_completed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazily reads the widget's comma-separated id list from preferences once, then caches the
     * set. Callers receive the live set, so changes such as handleAction's clear show up directly
     * in isSelected.
     */
    public static Set<String> getSelectedItems(int widgetId) {
        Set<String> selected = selectedItemsByWidget.get(widgetId);
        if (selected == null) {
            String value = GIDApplication.createBridge("item_list_remote_views_factory").getString(selectedItemsKey(widgetId), "");
            String[] split = value.split(",");
            // A concurrent set lets handleAction modify it while getViewAt reads it through
            // isSelected on another thread.
            selected = Collections.newSetFromMap(new ConcurrentHashMap<>(split.length));
            try {
                for (String s : split) {
                    selected.add(s);
                }
            } catch (Throwable ignored) {
            }
            selectedItemsByWidget.put(widgetId, selected);
        }
        return selected;
    }

    /**
     * Per-widget preference key; onDestroy removes it together with the completion key.
     */
    public static String selectedItemsKey(int widgetId) {
        return StringUtils.concat("selected_items", widgetId);
    }

    public static boolean isSelected(int widgetId, String itemId) {
        Set<String> selected = getSelectedItems(widgetId);
        return selected.contains(itemId);
    }

    /**
     * Returns the live cached map. Callers change it in place and must then call
     * saveCompletedItems, as handleAction and finishCompletion do, or the change is lost when the
     * process restarts.
     */
    public static Map<String, Long> getCompletedItems(int widgetId) {
        Map<String, Long> items = completedItemsByWidget.get(widgetId);
        if (items == null) {
            String value = GIDApplication.createBridge("item_list_remote_views_factory").getString(completedItemsKey(widgetId), "");
            items = parseMap(value);
            completedItemsByWidget.put(widgetId, items);
        }
        return items;
    }

    public static String completedItemsKey(int widgetId) {
        return StringUtils.concat("completed_items", widgetId);
    }

    /**
     * Rewrites the widget's whole map as one string on every call; apply writes it asynchronously.
     */
    public static void saveCompletedItems(int widgetId, Map<String, Long> items) {
        String value = serializeMap(items);
        GIDApplication.createBridge("item_list_remote_views_factory")
                .putString(completedItemsKey(widgetId), value).apply();
    }

    /**
     * Writes entries as key:value joined by commas, in the map's iteration order. For example,
     * {"a"→5, "b"→7} gives "a:5,b:7", and an empty map gives "". The format depends on keys
     * holding no ',' or ':'.
     */
    public static String serializeMap(Map<String, Long> map) {
        Set<Map.Entry<String, Long>> entries = map.entrySet();
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Long> entry : entries) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(entry.getKey().toString());
            builder.append(':');
            builder.append(entry.getValue().toString());
        }
        return builder.toString();
    }

    /**
     * Each comma piece is parsed on its own, and a piece that fails is skipped. "a:5,bad,c:x"
     * gives {a=5}. An empty string yields one empty piece whose missing value throws and is
     * caught, so the map is empty.
     */
    public static Map<String, Long> parseMap(String s) {
        String[] split = s.split(",");
        Map<String, Long> map = new ConcurrentHashMap<>();
        for (String piece : split) {
            try {
                String[] parts = piece.split(":");
                map.put(parts[0], Long.valueOf(parts[1]));
            } catch (Throwable ignored) {
                // Ignore error
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private synchronized void reloadData() {
        rows.clear();
        // A logged-out user gets an empty list, and theme, source and filter keep their previous
        // values.
        if (!AuthManager.getInstance().isLoggedIn()) return;
        theme = WidgetThemeLoader.loadTheme(context);
        themeResId = WidgetThemeLoader.getThemeResId(context, theme.getThemeId(), theme.isDarkTheme());
        currentSource = TodoAppWidgetProvider.loadSelection(widgetId);
        logWithThread("ItemListRemoteViewsFactory reloadData " + currentSource);
        // Each Selection type maps to one ItemFilter built from its id. A TagSelection looks its
        // Filter up by id in the cache, and any other type leaves itemFilter as it was.
        if (currentSource != null) {
            String id = currentSource.getId();
            if (currentSource instanceof Selection.ItemSelection) {
                itemFilter = new ItemFilter.LabelFilter(currentSource.getId());
            } else if (currentSource instanceof Selection.ListSelection) {
                itemFilter = new ItemFilter.ProjectFilter(currentSource.getId());
            } else if (currentSource instanceof Selection.FolderSelection) {
                itemFilter = new ItemFilter.NoteFilter(currentSource.getId());
            } else if (currentSource instanceof Selection.TagSelection) {
                List<Filter> all = CacheManager.getInstance().getFilters();
                Filter filter = null;
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).getId().equals(id)) {
                        filter = all.get(i);
                        break;
                    }
                }
                // A filter no longer cached leaves no filter, as for a fresh factory.
                itemFilter = filter != null ? new ItemFilter.FilterGroup(filter) : null;
            }
        } else {
            itemFilter = null;
        }

        List<Item> allItems = CacheManager.getInstance().getItems();
        AppLog.logMessage("ItemListRemoteViewsFactory reloadData allItems " + allItems.size());
        List<Item> items = new ArrayList<>();
        for (Item item : allItems) {
            if (itemFilter == null || itemFilter.matches(item)) {
                items.add(item);
            }
        }

        // Sorting must come first: the section walk below depends on ItemComparator's due-date
        // order for this same source.
        Collections.sort(items, new ItemComparator(currentSource));
        // The walk makes one pass, with k shared across sections, and takes items while they match
        // the current section. Suppose the sorted items are overdue, today, today and undated.
        // Section -1 takes the first, 0 the next two, 1 to 7 take none and are skipped, and 8
        // takes the last. Headers appear only for sections that have items.
        if (currentSource instanceof Selection.ItemSelection && currentSource.getId().equals("2")) {
            int i = 0;
            int k = 0;
            List<DueSection> sections = buildSections();

            for (; i < sections.size(); i++) {
                DueSection section = sections.get(i);
                List<Item> sectionItems = new ArrayList<>();
                for (; k < items.size() && section.matchesSection(items.get(k)); k++) {
                    sectionItems.add(items.get(k));
                }

                if (!sectionItems.isEmpty()) {
                    rows.add(section);
                    rows.addAll(sectionItems);
                }
            }
        } else {
            rows.addAll(items);
        }
        AppLog.logMessage("ItemListRemoteViewsFactory reloadData result " + rows.size());
    }

    /**
     * Order matters: overdue, today, offsets 1 to 6, later, then no due date. The section loop in reloadData
     * walks this list once.
     */
    List<DueSection> buildSections() {
        return Arrays.asList(
                new DueSection(-1),
                new DueSection(0),
                new DueSection(1),
                new DueSection(2),
                new DueSection(3),
                new DueSection(4),
                new DueSection(5),
                new DueSection(6),
                new DueSection(7),
                new DueSection(8));
    }


    private void logWithThread(String message) {
        // Appends the calling thread's id to each message, showing which thread ran each factory
        // callback.
        AppLog.logMessage(String.format("ItemListRemoteViewsFactory %s with thread %s", message, String.valueOf(Thread.currentThread().getId())));
    }

    /**
     * One header row per day offset. reloadData creates them through buildSections, and getViewAt
     * reads their title and date label.
     */
    class DueSection {
        private int dayOffset; // Days from today; -1 is overdue, 7 is later, 8 or more is no due date

        DueSection(int dayOffset) {
            this.dayOffset = dayOffset;
        }

        /**
         * Offsets 0 to 6 match a due date from today's midnight plus the offset through that day
         * joined with 23:59:59, both ends included. On a Monday, offset 2 covers Wednesday.
         * Offset -1 matches anything before today's midnight, 7 only dues after today plus 6 at
         * 23:59:59, and 8 or more only items with no due date. Uses the default time zone, recomputed
         * on every call.
         */
        boolean matchesSection(Item item) {
            Calendar calendar = Calendar.getInstance();
            // Truncates the current local time to today's midnight; every branch measures from
            // this point.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            if (dayOffset >= 8) {
                return item.due == null;
            } else {
                if (item.due == null) {
                    return false;
                }

                if (dayOffset == 7) {
                    // After the end of today plus 6 days
                    calendar.add(Calendar.DATE, 6);
                    Calendar after = Calendar.getInstance();
                    // Year, month and day set to 0, time of day set to the day's last second
                    after.set(0, 0, 0, 23, 59, 59);
                    after.set(Calendar.MILLISECOND, 0);
                    return item.due.isAfter(new DueDate(calendar.getTime(), after.getTime()));
                } else if (dayOffset == -1) {
                    // Before today
                    return item.due.isBefore(new DueDate(calendar.getTime()));
                } else {
                    // For offset 2 on a Monday, dueDate is Wednesday 00:00:00 and past is
                    // Wednesday 23:59:59; a due at either end still matches.
                    calendar.add(Calendar.DATE, dayOffset);
                    DueDate dueDate = new DueDate(calendar.getTime());
                    Calendar after = Calendar.getInstance();
                    // Year, month and day set to 0, time of day set to the day's last second
                    after.set(0, 0, 0, 23, 59, 59);
                    after.set(Calendar.MILLISECOND, 0);
                    DueDate past = new DueDate(calendar.getTime(), after.getTime());
                    AppLog.logMessage("check section time " + item.due + " , " + dueDate + " , " + past);
                    if (item.due.isBefore(dueDate)) {
                        return false;
                    }
                    if (item.due.isAfter(past)) {
                        return false;
                    }
                    return true;
                }
            }
        }

        /**
         * Offsets 2 to 6 are named by the weekday of today plus the offset; on a Monday, offset 2
         * gives Wednesday's name. Offsets above 8 fall through to "Unknown".
         */
        String getTitle(Resources resources) {
            if (dayOffset == -1) {
                return resources.getString(R.string.over_due_date);
            } else if (dayOffset == 0) {
                return resources.getString(R.string.time_today);
            } else if (dayOffset == 1) {
                return resources.getString(R.string.time_tomorrow);
            } else if (dayOffset >= 2 && dayOffset < 7) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DATE, dayOffset);
                return DateUtils.weekdayName(calendar.get(Calendar.DAY_OF_WEEK), resources);
            } else if (dayOffset == 7) {
                return resources.getString(R.string.more_than_7_days);
            } else if (dayOffset == 8) {
                return resources.getString(R.string.no_due_date);
            } else {
                return "Unknown";
            }
        }

        /**
         * Only offsets 0 to 6 get a date label. A year prefix is added when the target day falls
         * in another year than now, and a weekday prefix only for offsets 0 and 1, whose titles
         * name no weekday. Same-year offset 0 uses "EEE MMM d"; offset 3 across a new year uses
         * "y, MMM d". SimpleDateFormat uses the default locale.
         */
        String getDateLabel() {
            if (dayOffset >= 0 && dayOffset < 7) {
                Calendar now = Calendar.getInstance();
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.DATE, dayOffset);
                StringBuilder format = new StringBuilder();
                if (now.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
                    format.append("y, ");
                }
                if (dayOffset <= 1) {
                    format.append("EEE ");
                }
                format.append("MMM d");
                return new SimpleDateFormat(format.toString()).format(calendar.getTime());
            } else {
                return null;
            }
        }
    }

    /**
     * Raw Comparator that casts both arguments to Item, so it may only sort lists of Item, as
     * reloadData does.
     */
    class ItemComparator implements Comparator {
        private Selection source;

        ItemComparator(Selection source) {
            this.source = source;
        }

        @Override
        public int compare(final Object val1, final Object val2) {
            return compareItems((Item) val1, (Item) val2);
        }

        public int compareItems(final Item item1, final Item item2) {
            // For the sectioned source, earlier due dates come first, equal dues are ordered by
            // priorityId, and undated items go last. This matches the section order of
            // buildSections.
            if (source instanceof Selection.ItemSelection && source.getId().equals("2")) {
                if (item1.due != null && item2.due != null) {
                    if (item1.due.isBefore(item2.due)) {
                        return -1;
                    } else if (item1.due.isAfter(item2.due)) {
                        return 1;
                    } else {
                        // Subtraction orders by ascending priorityId; priorities 1 and 3 give -2,
                        // so the item with 1 comes first.
                        return item1.priorityId - item2.priorityId;
                    }
                } else if (item1.due == null && item2.due != null) {
                    return 1;
                } else if (item1.due != null && item2.due == null) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                // For other sources, lower priorityId comes first. Among equal priorities, lower
                // project order comes first, an item with a cached project precedes one without,
                // and items with neither are ordered by their lowest label order.
                if (item1.priorityId == item2.priorityId) {
                    CacheManager manager = CacheManager.getInstance();
                    Project project1 = manager.getProject(item1.getProjectId());
                    Project project2 = manager.getProject(item2.getProjectId());
                    if (project1 != null && project2 != null) {
                        return project1.order - project2.order;
                    } else if (project1 != null) {
                        return -1;
                    } else if (project2 != null) {
                        return 1;
                    } else {
                        // Labels are fetched and sorted on every comparison, so this cost grows
                        // with the number of items sharing a priority and lacking a project.
                        ArrayList<Label> labels1 = manager.getLabels(item1.getLabelIds());
                        ArrayList<Label> labels2 = manager.getLabels(item2.getLabelIds());

                        // Both lists are sorted in ascending order, so index 0 of each list is its
                        // lowest-order label.
                        Collections.sort(labels1, (label1, label2) ->
                                compareLabelsAsc(label1, label2));

                        Collections.sort(labels2, (label1, label2) ->
                                compareLabelsAsc(label1, label2));
                        if (!labels1.isEmpty() && !labels2.isEmpty()) {
                            // Items with labels precede items without; two items without labels
                            // compare equal.
                            return labels1.get(0).order - labels2.get(0).order;
                        } else if (!labels1.isEmpty()) {
                            return -1;
                        } else if (!labels2.isEmpty()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                } else {
                    return item1.priorityId - item2.priorityId;
                }
            }
        }

        private static int compareLabelsAsc(Label label1, Label label2) {
            return label1.order - label2.order;
        }
    }

    /**
     * Stores one span and its range until the full label string exists and can be wrapped in a
     * SpannableString.
     */
    class SpanEntry {
        Object span;
        int start, end, flags;

        SpanEntry(Object span, int start, int end, int flags) {
            this.span = span;
            this.start = start;
            this.end = end;
            this.flags = flags;
        }
    }
}
