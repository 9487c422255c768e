/*
 * Supplies the widget's list adapter: each bind request yields a new ItemListRemoteViewsFactory
 * tied to this service and to the widget id read from the request intent.
 */
package com.talsanix.best.appwidget.services;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import com.talsanix.best.appwidget.list.ItemListRemoteViewsFactory;

public class ItemListRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        // A missing widget id becomes AppWidgetManager.INVALID_APPWIDGET_ID and is passed on as
        // is.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        return new ItemListRemoteViewsFactory(this, appWidgetId);
    }
}
