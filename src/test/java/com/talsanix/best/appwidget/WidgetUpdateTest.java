package com.talsanix.best.appwidget;

import static com.talsanix.best.plugins.notifications.LocalNotificationReceiverTest.midnight;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;


import com.flutter.MainActivity;
import com.google.firebase.database.DatabaseServer;
import com.talsanix.best.AppHost;
import com.talsanix.best.R;
import com.talsanix.best.appwidget.list.ItemListRemoteViewsFactory;
import com.talsanix.best.appwidget.palette.ItemColors;
import com.talsanix.best.appwidget.services.ItemListRemoteViewsService;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.model.Category;
import com.talsanix.best.core.model.DueDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WidgetUpdateTest {
    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void signedOutShowsSignInViews() throws Exception {
        // Only the providers are started, with no sign-in, so the widget renders its signed-out
        // state.
        AppHost.startProviders();
        AppWidgetManager manager = AppWidgetManager.getInstance(AppHost.context());
        // The shadow manager creates the provider with this layout and runs its update, so the
        // view can be read right away.
        int id = shadowOf(manager).createWidget(TodoAppWidgetProvider.class, R.layout.appwidget_item_list_light);
        View view = shadowOf(manager).getViewFor(id);
        assertEquals("Tasks", text(view, R.id.appwidget_toolbar_title));
        assertEquals("You are signed out", text(view, R.id.empty_title));
        // The task list is hidden and the empty-state views carry the message instead.
        assertEquals(View.GONE, view.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void showsSelectionTitleThemeAndRows() throws Exception {
        // Writes the theme into the Flutter shared-preferences file under its "flutter." prefix
        // before the widget is placed, so the first render uses theme 3 and the toolbar takes
        // ItemColors.COLORS[3].
        AppHost.context().getSharedPreferences("FlutterSharedPreferences", 0).edit().putLong("flutter.theme_id", 3).commit();
        int id = placeWidget();
        // No selection was saved, so the loaded one is ItemSelection("0"), which the toolbar
        // showed as Inbox.
        assertEquals(new Selection.ItemSelection("0"), TodoAppWidgetProvider.loadSelection(id));
        assertEquals(ItemColors.COLORS[3], color(widgetView(id), R.id.appwidget_toolbar_background));
        // Only t1 and t2 have category "0", so the Inbox list holds exactly these two rows, in
        // this order.
        assertEquals(Arrays.asList("Call Bob", "Write report"), titles(rowViews(id)));

        // Write report's row: a due date printed by DueDate for midnight(0), and the category
        // group hidden under a category selection. It also shows project Work with the seeded
        // colour index 5, and the label "urgent" as a ForegroundColorSpan of colour index 7 over
        // its six characters.
        View row = row(id, "Write report");
        assertEquals(new DueDate(new Date(midnight(0))).toString(), text(row, R.id.due_date));
        assertEquals(View.GONE, row.findViewById(R.id.group_category).getVisibility());
        assertEquals("Work", text(row, R.id.project));
        assertEquals(ItemColors.COLORS[5], color(row, R.id.project_color));
        Spanned labels = (Spanned) ((TextView) row.findViewById(R.id.labels_2)).getText();
        assertEquals("urgent", labels.toString());
        assertEquals(ItemColors.COLORS[7], labels.getSpans(0, 6, ForegroundColorSpan.class)[0].getForegroundColor());

        // project "0" follows category "0": another kind with the same id is another selection
        Object[][] next = {{new Selection.ListSelection("0"), "All"}, {new Selection.TagSelection("f1"), "Hot"}};
        for (Object[] n : next) {
            TodoAppWidgetProvider.saveSelection(id, (Selection) n[0]);
            // Saving alone does not redraw. The update broadcast sent to the provider for just
            // this widget id makes it render again, and the wait allows 5 s for the new title.
            AppHost.context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setClass(AppHost.context(), TodoAppWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
            AppHost.idleUntil(() -> n[1].equals(text(widgetView(id), R.id.appwidget_toolbar_title)), 5_000);
        }
        // With the last selection, a filter, in place, the row shows its category, Inbox, with the
        // colour of Category.DEFAULTS.get(0).
        row = row(id, "Write report");
        assertEquals("Inbox", text(row, R.id.category));
        assertEquals(Category.DEFAULTS.get(0).getColor(), color(row, R.id.category_color));
    }

    @Test
    public void selectionsPickAndSortTasks() throws Exception {
        int id = placeWidget();
        // Each case pairs a saved selection with the row titles it must give; rowViews builds a
        // fresh factory, so no broadcast is needed. Project p1 holds t4 and t1, label l1 holds t3
        // and t1, and filter f1 (label l1 plus keyword "report") matches only t1. Filter f2's
        // range of two midnight(1) stamps matches t3 and t5. ItemSelection("2") adds "#" section
        // rows: t4 due midnight(-1), t3 and t5 due midnight(1), t6 due midnight(7), t7 with no
        // date.
        Object[][] cases = {
                {new Selection.ListSelection("p1"), Arrays.asList("Pay rent", "Write report")},
                {new Selection.FolderSelection("l1"), Arrays.asList("Plan trip", "Write report")},
                {new Selection.TagSelection("f1"), Arrays.asList("Write report")},
                {new Selection.TagSelection("f2"), Arrays.asList("Plan trip", "Buy milk")},  // Buy milk is due at 10:30
                {new Selection.ItemSelection("2"), Arrays.asList("#Overdue", "Pay rent", "#Tomorrow", "Plan trip", "Buy milk",
                        "#Later", "Renew visa", "#No due date", "Read book")}};
        for (Object[] c : cases) {
            TodoAppWidgetProvider.saveSelection(id, (Selection) c[0]);
            assertEquals(c[1], titles(rowViews(id)));
        }
    }

    @Test
    public void deletedWidgetDropsItsPrefs() throws Exception {
        AppHost.startProviders();
        Context ctx = AppHost.context();
        // Placed without sign-in, since only the prefs stored for the id matter here.
        int id = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(TodoAppWidgetProvider.class, R.layout.appwidget_item_list_light);
        TodoAppWidgetProvider.saveSelection(id, new Selection.ListSelection("p1"));
        // A completed-items map for this widget, from task id to a number, stored next to the
        // selection.
        ItemListRemoteViewsFactory.saveCompletedItems(id, Map.of("t1", 5L));

        // The deleted broadcast goes straight to the provider. The wait polls until loadSelection
        // returns null, meaning the selection pref is gone.
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(ctx, TodoAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        AppHost.idleUntil(() -> TodoAppWidgetProvider.loadSelection(id) == null, 5_000);
        // The factory's onDestroy runs before the check, so the completed-items key in the
        // "item_list_remote_views_factory" prefs is expected to be gone after both the broadcast
        // and the teardown.
        factory(id).onDestroy();
        assertFalse(ctx.getSharedPreferences("item_list_remote_views_factory", 0).contains(ItemListRemoteViewsFactory.completedItemsKey(id)));
    }

    // ---- host helpers shared by the widget tests ----

    /** The app's activity that placeWidget opened. */
    public static MainActivity main;

    /**
     * Signs in, puts the user's data on the database server, opens the app (Dart's initCache makes the cache
     * holder) and places a widget, which loads the data itself.
     */
    public static int placeWidget() throws Exception {
        AppHost.startProviders();
        String uid = AppHost.signIn("ann@example.com");
        DatabaseServer server = DatabaseServer.forUrl(AppHost.DATABASE_URL);
        // Projects carry colour indices that the tests compare against ItemColors.COLORS, and an
        // order field; p2 has order 0 and p1 order 1.
        server.setValue("user_projects/" + uid, map("p1", map("name", "Work", "color", 5, "order", 1),
                "p2", map("name", "Home", "color", 9, "order", 0)));
        // The finished-task counter starts at 4, so the completion test can wait for 5.
        server.setValue("user_data/" + uid + "/task_finished", 4);
        server.setValue("user_labels/" + uid + "/l1", map("name", "urgent", "color", 7, "order", 0));
        // f1 matches by label l1 and by the keyword "report"; f2 matches by a due-date range
        // string whose two ends are both midnight(1).
        server.setValue("user_filters/" + uid + "/f1", map("name", "Hot", "labels", Arrays.asList("l1"), "keywords", Arrays.asList("report")));
        server.setValue("user_filters/" + uid + "/f2", map("name", "Tomorrow", "due_date", "[" + midnight(1) + "," + midnight(1) + "]"));
        Map<String, Object> buyMilk = task("Buy milk", 3, "2", null, midnight(1));
        // due_time is in seconds after midnight: 10 * 3600 + 30 * 60 = 37800 for 10:30. The f2 and
        // category "2" cases expect this task after Plan trip on the same day.
        buyMilk.put("due_time", 10 * 3600 + 30 * 60);
        // Tasks by title, priority, category, project, due date and labels. t2 uses project "0",
        // while t5 and t7 have no project_id at all.
        server.setValue("user_tasks/" + uid, map(
                "t1", task("Write report", 2, "0", "p1", midnight(0), "l1"),
                "t2", task("Call Bob", 1, "0", "0", 0),
                "t3", task("Plan trip", 2, "2", "p2", midnight(1), "l1"),
                "t4", task("Pay rent", 0, "2", "p1", midnight(-1)),
                "t5", buyMilk,
                "t6", task("Renew visa", 0, "2", "p2", midnight(7)),
                "t7", task("Read book", 0, "2", null, 0)));
        // Kept in the static field so that other tests can call the cache channel on the same
        // activity.
        main = AppHost.startMain();
        // initCache is called over the cache channel before the widget is placed, so the widget's
        // own load finds the cache in place.
        AppHost.value(main, AppHost.CACHE, "initCache", null);
        AppWidgetManager manager = AppWidgetManager.getInstance(AppHost.context());
        int id = shadowOf(manager).createWidget(TodoAppWidgetProvider.class, R.layout.appwidget_item_list_light);
        // no stored selection: it falls back to category "0", Inbox
        AppHost.idleUntil(() -> "Inbox".equals(text(widgetView(id), R.id.appwidget_toolbar_title)), 20_000);
        return id;
    }

    public static View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(AppHost.context())).getViewFor(id);
    }

    /** The factory as ItemListRemoteViewsService builds it for the widget's adapter intent. */
    public static RemoteViewsService.RemoteViewsFactory factory(int id) {
        // The intent carries only the widget id, which is what the service's factory builds its
        // rows for.
        Intent intent = new Intent(AppHost.context(), ItemListRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Every call builds a new service and factory, so each read reflects the selection stored
        // at that moment.
        return Robolectric.buildService(ItemListRemoteViewsService.class).create().get().onGetViewFactory(intent);
    }

    /** The factory's rows, applied as the widget host applies them. */
    public static List<View> rowViews(int id) {
        RemoteViewsService.RemoteViewsFactory factory = factory(id);
        // onCreate runs before getCount and getViewAt, in the order a host calls them.
        factory.onCreate();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews views = factory.getViewAt(i);
            views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);  // as the host's adapter marks list rows
            // Applying each row into a FrameLayout parent inflates it, so its child views can be
            // found by id.
            rows.add(views.apply(AppHost.context(), new FrameLayout(AppHost.context())));
        }
        return rows;
    }

    public static View row(int id, String title) {
        List<View> rows = rowViews(id);
        // Takes the first row with that title; a title not present gives index -1, and get throws.
        return rows.get(titles(rows).indexOf(title));
    }

    /** Task titles; a section row as "#" + its title without the date. */
    public static List<String> titles(List<View> rows) {
        List<String> out = new ArrayList<>();
        for (View row : rows) {
            String title = text(row, R.id.text);
            // A row without R.id.text is a section header. Its title text holds the section name,
            // two spaces, then more text, so splitting on two spaces keeps just the name, such as
            // "#Tomorrow".
            out.add(title != null ? title : "#" + text(row, android.R.id.title).split("  ")[0]);
        }
        return out;
    }

    public static String text(View view, int id) {
        View t = view.findViewById(id);
        // Returns null when the view is absent, which titles relies on to tell headers from tasks.
        return t == null ? null : ((TextView) t).getText().toString();
    }

    static int color(View view, int id) {
        // Colours are set as a PorterDuffColorFilter tint on an ImageView, so the colour is read
        // back from the filter.
        return ((PorterDuffColorFilter) ((ImageView) view.findViewById(id)).getColorFilter()).getColor();
    }

    /**
     * Varargs labels become label_ids, and created_time is fixed at 1 for every task.
     */
    static Map<String, Object> task(String title, int priority, String category, String project, long due, String... labels) {
        Map<String, Object> m = map("title", title, "priority_id", priority, "category_id", category, "project_id", project,
                "label_ids", Arrays.asList(labels), "is_completed", false, "created_time", 1L);
        // A due value of 0 means no due date, so the key is left out rather than stored as 0.
        if (due != 0) m.put("due_date", due);
        // A null project is removed from the map rather than kept as a null value.
        if (project == null) m.remove("project_id");
        return m;
    }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Takes alternating key and value pairs; a later duplicate key overwrites the earlier one,
        // and an odd-length array throws on the last key.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
