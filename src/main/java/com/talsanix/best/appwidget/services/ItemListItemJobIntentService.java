/*
 * Background work entry point that hands the extras of each queued intent to
 * ItemListRemoteViewsFactory.handleAction with the application context, and drops intents that
 * carry no extras.
 */
package com.talsanix.best.appwidget.services;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.talsanix.best.appwidget.list.ItemListRemoteViewsFactory;

public class ItemListItemJobIntentService extends JobIntentService {
    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            ItemListRemoteViewsFactory.handleAction(getApplicationContext(), extras);
        }
    }
}
