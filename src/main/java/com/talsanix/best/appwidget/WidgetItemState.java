package com.talsanix.best.appwidget;

import android.widget.RemoteViews;

import com.talsanix.best.core.common.Selection;

/**
 * Cached per-widget render state. widthIndex holds the theme id last applied to views.
 */
class WidgetItemState {

    public int widgetId;
    public int widthIndex;
    public android.widget.RemoteViews views;
    public boolean visible;
    public boolean loggedIn;
    public Selection selection;

    WidgetItemState(int widgetId, RemoteViews views, boolean visible, int widthIndex, boolean loggedIn, Selection selection) {
        this.widgetId = widgetId;
        this.views = views;
        this.visible = visible;
        this.widthIndex = widthIndex;
        this.loggedIn = loggedIn;
        this.selection = selection;
    }

}
