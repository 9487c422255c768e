/*
 * Checks what taps on widget rows and toolbar views do. tap plays the host's click on a row view,
 * checks that the provider sent the ITEM_LIST_ITEM broadcast and scheduled the job for
 * ItemListItemJobIntentService, and returns that broadcast. runJob then stands in for the
 * scheduler and runs the job service with the broadcast's extras. Completion is checked on the
 * row's strike-through, on the server and in the activity log. Toolbar taps are checked by the
 * activity intents they start. Both tests start from placeWidget's seeded data and the static main
 * activity.
 */
package com.talsanix.best.appwidget.services;

import static com.talsanix.best.appwidget.WidgetUpdateTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flutter.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseServer;
import com.talsanix.best.AppHost;
import com.talsanix.best.R;
import com.talsanix.best.appwidget.ItemListAppWidgetConfigure;
import com.talsanix.best.appwidget.TodoAppWidgetProvider;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.common.SelectionIntent;
import com.talsanix.best.core.model.SyncCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WidgetActionsTest {
    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void checkCompletesAfterThreeSecondsAndUncheckUndoes() throws Exception {
        int id = placeWidget();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseServer server = DatabaseServer.forUrl(AppHost.DATABASE_URL);
        AppHost.value(main, AppHost.CACHE, "loadUserData", null);  // as Dart loads it when the app opens
        AppHost.value(main, AppHost.CACHE, "setEnableSyncData", true);  // and goes online

        // Checking t1 strikes its row at once, while the server write waits for the delay below.
        runJob(tap(id, "Write report", R.id.priority_checkmark_icon));
        assertTrue(struck(id, "Write report"));  // marked at once
        // t2 is checked and then tapped again; the second tap's broadcast carries uncomplete=true.
        // Running it clears the strike-through, so only t1 stays pending and the server still has
        // t1 open.
        runJob(tap(id, "Call Bob", R.id.priority_checkmark_icon));
        Intent uncheck = tap(id, "Call Bob", R.id.priority_checkmark_icon);
        assertTrue(uncheck.getBooleanExtra("uncomplete", false));
        runJob(uncheck);
        assertFalse(struck(id, "Call Bob"));
        assertEquals(false, server.getValue("user_tasks/" + uid + "/t1/is_completed"));

        // Advancing the main looper clock by three seconds lets the delayed completion run: one
        // toast is shown and only t1's completion goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Task completed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // Polls for up to 10 s until t1 is completed on the server and task_finished has gone from
        // the seeded 4 to 5.
        AppHost.idleUntil(() -> Boolean.TRUE.equals(server.getValue("user_tasks/" + uid + "/t1/is_completed"))
                && Long.valueOf(5).equals(server.getValue("user_data/" + uid + "/task_finished")), 10_000);
        assertEquals(false, server.getValue("user_tasks/" + uid + "/t2/is_completed"));
        // Takes the first entry under the user's activity log node; it must be for t1, with the
        // COMPLETED_TASK ordinal stored as a long.
        Map<?, ?> log = (Map<?, ?>) ((Map<?, ?>) server.getValue("task_activity_logs/" + uid)).values().iterator().next();
        assertEquals("t1", log.get("task_id"));
        assertEquals((long) SyncCommand.CommandType.COMPLETED_TASK.ordinal(), log.get("type"));
        // Once completed, the task no longer appears among the widget's rows.
        assertFalse(titles(rowViews(id)).contains("Write report"));
    }

    @Test
    public void rowAndToolbarTapsOpenTheApp() throws Exception {
        int id = placeWidget();
        Selection work = new Selection.ListSelection("p1");
        // The saved selection, which the add and home intents must carry.
        TodoAppWidgetProvider.saveSelection(id, work);
        // A tap on the row itself also goes through the job, and running the job starts
        // MainActivity with the edit action and the task id.
        runJob(tap(id, "Write report", R.id.item));
        Intent edit = shadowOf((Application) AppHost.context()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("com.talsanix.best.action.edit_item", edit.getAction());
        assertEquals("t1", edit.getStringExtra("item_id"));

        Intent add = click(id, R.id.appwidget_toolbar_add);
        assertEquals("com.talsanix.best.action.add_item", add.getAction());
        assertEquals(work, SelectionIntent.fromIntent(add).getSelection());
        Intent home = click(id, R.id.appwidget_toolbar_logo);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertEquals(work, SelectionIntent.fromIntent(home).getSelection());
        // The title opens the configure activity for this same widget id.
        Intent change = click(id, R.id.appwidget_toolbar_title);
        assertEquals(ItemListAppWidgetConfigure.class.getName(), change.getComponent().getClassName());
        assertEquals(id, change.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Taps a row's view as the host does (the row in the widget's list, its fill-in completing the list's
     *  template); checks the provider enqueued the job and returns the broadcast. */
    private static Intent tap(int id, String title, int viewId) {
        View widget = widgetView(id);
        View row = row(id, title);
        ListView list = widget.findViewById(android.R.id.list);
        // The widget view's list gets an adapter that always returns the built row, so the list
        // has exactly one child to click.
        list.setAdapter(new ArrayAdapter<View>(AppHost.context(), 0, List.of(row)) {
            public View getView(int position, View convertView, ViewGroup parent) { return row; }
        });
        // Measuring and laying out at 1000 by 1000 makes the list create its child views; without
        // a layout pass it has none to click.
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        widget.measure(size, size);
        widget.layout(0, 0, 1000, 1000);
        JobScheduler jobs = AppHost.context().getSystemService(JobScheduler.class);
        jobs.cancelAll();  // to see this tap's job
        if (viewId == R.id.item) list.performItemClick(row, 0, 0);  // the row itself
        else row.findViewById(viewId).performClick();
        // Idling delivers the broadcast from the click before the sent intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf((Application) AppHost.context()).getBroadcastIntents();
        // The last broadcast sent is taken as this tap's broadcast.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.talsanix.best.appwidget.action.ITEM_LIST_ITEM", broadcast.getAction());
        // The job pending under id 1311 must belong to ItemListItemJobIntentService.
        assertEquals(ItemListItemJobIntentService.class.getName(), jobs.getPendingJob(1311).getService().getClassName());
        return broadcast;
    }

    /** Plays the job scheduler: runs the job service with the broadcast's extras, as the provider enqueues them. */
    private static void runJob(Intent broadcast) {
        // Calls onHandleWork directly on a new service instance, with a fresh intent holding the
        // broadcast's extras.
        Robolectric.buildService(ItemListItemJobIntentService.class).create().get().onHandleWork(new Intent().putExtras(broadcast.getExtras()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a toolbar view of the widget; returns the activity the app started. */
    private static Intent click(int id, int viewId) {
        widgetView(id).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each click consumes the next started activity, so successive clicks each read their own
        // intent.
        return shadowOf((Application) AppHost.context()).getNextStartedActivity();
    }

    private static boolean struck(int id, String title) {
        // The row is rebuilt from the factory on every call, so the flag shows the task's current
        // state.
        return (((TextView) row(id, title).findViewById(R.id.text)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }
}
