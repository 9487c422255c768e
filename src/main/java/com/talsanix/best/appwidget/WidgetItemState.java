/*
 * Holds one widget's cached RemoteViews with the theme id, dark flag and selection they were built
 * with, so updateWidget can compare new values and choose between patching and rebuilding.
 */
package com.talsanix.best.appwidget;

import android.widget.RemoteViews;

import com.talsanix.best.core.common.Selection;

/**
 * Cached per-widget render state. themeIndex holds the theme id last applied to views.
 */
class WidgetItemState {

    public int widgetId;
    public int themeIndex;
    public android.widget.RemoteViews views;
    public boolean visible;
    public boolean darkTheme;
    /**
     * Compared with equals in updateWidget to decide whether the toolbar title is rewritten.
     */
    public Selection selection;

    WidgetItemState(int widgetId, RemoteViews views, boolean visible, int themeIndex, boolean darkTheme, Selection selection) {
        this.widgetId = widgetId;
        this.views = views;
        this.visible = visible;
        this.themeIndex = themeIndex;
        this.darkTheme = darkTheme;
        this.selection = selection;
    }

}
