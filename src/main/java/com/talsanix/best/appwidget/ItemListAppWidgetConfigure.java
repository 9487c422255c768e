/*
 * Handles the widget configuration step. It reads the widget id, opens
 * ChooseSelectionDialogActivity with the widget's saved selection as the default, and when a
 * selection comes back it saves it, updates the widget and returns RESULT_OK with the widget id. A
 * result other than RESULT_OK from the chooser just finishes.
 */
package com.talsanix.best.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.talsanix.best.analytics.WidgetAnalytics;
import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.core.common.Selection;
import com.talsanix.best.core.common.SelectionIntent;

public class ItemListAppWidgetConfigure extends Activity {

    /**
     * Boolean intent extra; when it is true the run counts as a selection change, so the
     * created-widget analytics call and the widget count increment are skipped.
     */
    public static String changeSelectionExtra="change_selection";

    private int appWidgetId=AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean changeSelection =false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.logMessage("ItemListAppWidgetConfigure onCreate");

        Intent intent=getIntent();
        // A missing extra gives INVALID_APPWIDGET_ID, so it ends the activity at once.
        appWidgetId=intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
            return;
        }

        changeSelection=intent.getBooleanExtra(changeSelectionExtra,false);

        launchSelection();
    }

    private void launchSelection()
    {
        Intent chooseIntent=new Intent(this, ChooseSelectionDialogActivity.class);

        // A null saved selection opens the chooser with nothing preselected.
        Selection selection=TodoAppWidgetProvider.loadSelection(appWidgetId);

        if (selection!=null)
        {
            chooseIntent.putExtra("default_selection_string",selection.toJson());
        }

        // Request code 8 must match the check in onActivityResult.
        startActivityForResult(chooseIntent, 8);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.logMessage("ItemListAppWidgetConfigure onActivityResult "+requestCode+" , "+resultCode+" , "+data);
        if (requestCode==8)
        {
            if (resultCode==RESULT_OK)
            {
                if (data!=null)
                {
                    SelectionIntent selectionIntent=SelectionIntent.fromIntent(data);

                    AppLog.logMessage("ItemListAppWidgetConfigure selectionIntent : "+selectionIntent);

                    // Both the parsed intent and its selection must be non-null before anything is
                    // saved.
                    if (selectionIntent!=null && selectionIntent.getSelection()!=null)
                    {
                        TodoAppWidgetProvider.saveSelection(appWidgetId, selectionIntent.getSelection());
                        TodoAppWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId, null);

                        // return ok to load widget
                        Intent result=new Intent();
                        // Returns the same widget id with RESULT_OK, as a widget configuration
                        // result requires.
                        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        setResult(RESULT_OK, result);
                        finish();
                        // Counted only for a first-time configuration, after finish has already
                        // been called.
                        if (!changeSelection)
                        {
                            WidgetAnalytics.instance.logWidgetCreated();
                            TodoAppWidgetProvider.incrementWidgetCount();
                        }
                    }
                }
            }
            else finish();
        }
    }
}
