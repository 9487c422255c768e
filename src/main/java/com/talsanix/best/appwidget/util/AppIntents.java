/*
 * Builds and starts intents that open MainActivity in a new task, as an item editor, an add-item
 * screen or the normal launcher entry. Each intent carries a background_mode extra. The editor and
 * add intents are marked transparent and the launcher intent opaque, and isTransparentBackground
 * lets the receiving side read that mark back.
 */
package com.talsanix.best.appwidget.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.flutter.MainActivity;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.common.SelectionIntent;

public class AppIntents {

    public static void openItemEditor(Context context, String itemId) {

        Intent intent = new Intent(context, MainActivity.class);

        intent.setAction("com.talsanix.best.action.edit_item");
        // SINGLE_TOP reuses a MainActivity already at the top of the task; NEW_TASK is needed
        // because the given context may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("item_id", itemId);
        setTransparentBackground(intent);

        context.startActivity(intent);
    }

    /**
     * A non-null selection travels inside a SelectionIntent; with a null selection a plain intent
     * is sent that carries no selection.
     */
    public static void openAddItem(Context context, Selection selection) {

        Intent intent;
        if (selection != null) {
            intent = new SelectionIntent();
            ((SelectionIntent) intent).setSelection(selection);
        } else {
            intent = new Intent();
        }

        intent.setComponent(new ComponentName(context, MainActivity.class));
        intent.setAction("com.talsanix.best.action.add_item");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        setTransparentBackground(intent);

        context.startActivity(intent);
    }

    public static void openLauncher(Context context, Selection selection) {

        Intent intent;
        if (selection != null) {
            intent = new SelectionIntent();
            ((SelectionIntent) intent).setSelection(selection);
        } else {
            intent = new Intent();
        }

        intent.setComponent(new ComponentName(context, MainActivity.class));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP closes activities above an existing MainActivity instead of stacking a new
        // one, unlike the SINGLE_TOP used by the other two methods.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // reset background
        setOpaqueBackground(intent);

        context.startActivity(intent);
    }

    private static final String INTENT_DATA_BACKGROUND_MODE = "background_mode";
    private static final String INTENT_BACKGROUND_MODE_TRANSPARENT = "transparent";
    private static final String INTENT_BACKGROUND_MODE_OPAQUE = "opaque";

    public static void setTransparentBackground(Intent intent) {
        intent.putExtra(INTENT_DATA_BACKGROUND_MODE, INTENT_BACKGROUND_MODE_TRANSPARENT);
    }

    public static void setOpaqueBackground(Intent intent) {
        intent.putExtra(INTENT_DATA_BACKGROUND_MODE, INTENT_BACKGROUND_MODE_OPAQUE);
    }

    /**
     * A missing extra, or any value other than transparent such as opaque, yields false.
     */
    public static boolean isTransparentBackground(Intent intent) {
        String mode = intent.getStringExtra(INTENT_DATA_BACKGROUND_MODE);
        return INTENT_BACKGROUND_MODE_TRANSPARENT.equals(mode);
    }
}
