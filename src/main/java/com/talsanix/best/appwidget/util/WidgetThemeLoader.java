package com.talsanix.best.appwidget.util;

import android.content.Context;

import com.talsanix.best.plugins.preferences.FlutterPrefs;

public class WidgetThemeLoader {
    public static WidgetTheme loadTheme(Context context) {
        FlutterPrefs prefs = new FlutterPrefs(context);
        // Missing preferences give theme 0 and the light variant.
        int themeId = prefs.getInt("theme_id", 0);
        boolean isDark = prefs.getBoolean("is_dark_theme", false);
        return new WidgetTheme(themeId, isDark);
    }

    /**
     * Builds a style name from the flag and id, e.g. themeId 3 dark gives
     * TalsaNix.AlertDialog.Theme_Dark_3. Returns 0 if no such style exists.
     */
    public static int getThemeResId(Context context, int themeId, boolean isDark) {
        String themeName = isDark
                ? "TalsaNix.AlertDialog.Theme_Dark_" + themeId
                : "TalsaNix.AlertDialog.Theme_Light_" + themeId;

        return context.getResources().getIdentifier(themeName, "style", context.getPackageName());
    }
}
