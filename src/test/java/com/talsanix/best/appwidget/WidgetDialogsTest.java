/*
 * Drives the widget's two dialog flows under Robolectric against a widget placed by placeWidget.
 * The first is the configure activity, which opens the selection chooser for a result and then
 * stores or keeps the widget's selection. The second is the delete dialog that DialogActivity
 * shows for a comma-joined list of task ids. Both tests rely on the data placeWidget seeds: t1
 * "Write report" in project p1 "Work", and t2 in category "0". They read results back through the
 * shadow widget view, the stored selection and the database server.
 */
package com.talsanix.best.appwidget;

import static com.talsanix.best.appwidget.WidgetUpdateTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseServer;
import com.talsanix.best.AppHost;
import com.talsanix.best.R;
import com.talsanix.best.core.common.Selection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetDialogsTest {
    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void configurePicksSelectionOrCancels() throws Exception {
        int id = placeWidget();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() runs create, start and resume, so by the time get() returns the configure
        // activity has already launched the chooser for a result, and the next lines read that
        // started intent.
        Activity activity = Robolectric.buildActivity(ItemListAppWidgetConfigure.class, configure).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ChooseSelectionDialogActivity.class.getName(), chooser.intent.getComponent().getClassName());

        // the user picks the project "Work" in the chooser
        Activity choose = Robolectric.buildActivity(ChooseSelectionDialogActivity.class, chooser.intent).setup().get();
        // The chooser shows its list inside an AlertDialog, so the list view is looked up in the
        // latest dialog rather than in the activity.
        ExpandableListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.selection_expandable_listview);
        Selection work = new Selection.ListSelection("p1");
        int child = 0;
        while (!work.equals(list.getExpandableListAdapter().getChild(1, child))) child++;
        // The group is expanded first because the flat list position only covers visible rows; the
        // packed child position is then turned into the flat position the click expects.
        list.expandGroup(1);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child)), child);
        // Robolectric does not pass results between activities, so the chooser's result code and
        // intent are handed to the configure activity by hand.
        shadowOf(activity).receiveResult(chooser.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());

        // After the result, the selection is stored under the widget id, and the widget re-renders
        // with the project name. The configure activity finishes with RESULT_OK and the widget id,
        // as Android expects from a widget configure activity.
        assertEquals(work, TodoAppWidgetProvider.loadSelection(id));
        assertEquals("Work", text(widgetView(id), R.id.appwidget_toolbar_title));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());

        // A second run with the same configure intent whose chooser is cancelled must finish with
        // RESULT_CANCELED and leave p1 stored from the first half.
        Activity cancelled = Robolectric.buildActivity(ItemListAppWidgetConfigure.class, configure).setup().get();
        chooser = shadowOf(cancelled).getNextStartedActivityForResult();
        shadowOf(cancelled).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(work, TodoAppWidgetProvider.loadSelection(id));
    }

    @Test
    public void deleteDialogAsksThenDeletes() throws Exception {
        int id = placeWidget();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseServer server = DatabaseServer.forUrl(AppHost.DATABASE_URL);
        // Turns on syncing through the cache channel so that a confirmed delete reaches the
        // server, which the later server reads check.
        AppHost.value(main, AppHost.CACHE, "setEnableSyncData", true);

        // the back key cancels the dialog, and the screen under it closes too
        Activity screen = Robolectric.buildActivity(DialogActivity.class, new Intent("com.talsanix.best.action.delete_item").putExtra("item_ids", "t1")).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Idling the main looper lets the dialog's cancel handling run before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // Two ids give the counted message; the negative button must leave both tasks on the
        // server.
        AlertDialog dialog = ask("t1,t2");
        assertEquals("Delete 2 tasks?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(server.getValue("user_tasks/" + uid + "/t1"));
        assertNotNull(server.getValue("user_tasks/" + uid + "/t2"));

        dialog = ask("t1");
        // A single id shows the task's title in quotes instead of a count.
        assertEquals("Delete \"Write report\"?", shadowOf(dialog).getMessage().toString());
        // the refresh after the delete shows the widget's stored selection
        TodoAppWidgetProvider.saveSelection(id, new Selection.ListSelection("p1"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for up to 5000 ms until t1 is gone from the server and the title has been redrawn.
        // t2 must survive because only t1 was passed.
        AppHost.idleUntil(() -> server.getValue("user_tasks/" + uid + "/t1") == null
                && "Work".equals(text(widgetView(id), R.id.appwidget_toolbar_title)), 5_000);
        assertNotNull(server.getValue("user_tasks/" + uid + "/t2"));
        assertFalse(titles(rowViews(id)).contains("Write report"));
    }

    /**
     * Opens DialogActivity with the delete action and the given comma-joined ids, and returns the
     * dialog it showed. The activity itself is not kept.
     */
    private static AlertDialog ask(String ids) {
        Robolectric.buildActivity(DialogActivity.class, new Intent("com.talsanix.best.action.delete_item").putExtra("item_ids", ids)).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
