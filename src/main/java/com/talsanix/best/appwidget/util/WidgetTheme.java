/*
 * Holds a theme id and a dark-mode flag; both are set in the constructor and have no setters.
 */
package com.talsanix.best.appwidget.util;

public class WidgetTheme {
    private int themeId;
    private boolean darkTheme;

    public WidgetTheme(int themeId, boolean darkTheme) {
        this.themeId = themeId;
        this.darkTheme = darkTheme;
    }

    public int getThemeId() {
        return themeId;
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }
}
