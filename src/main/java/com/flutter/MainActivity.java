package com.flutter;

import com.talsanix.best.appwidget.util.AppIntents;
import com.talsanix.best.plugins.CacheManagerPlugin;
import com.talsanix.best.plugins.TodoAuthManagerPlugin;
import com.talsanix.best.plugins.TodoPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's start: a FlutterActivity whose engine carries the three channel plug-ins. Opened by
 * the launcher, the widget and AppIntents.
 */
public class MainActivity extends FlutterActivity {

    /**
     * Set only in configureFlutterEngine; onBackPressed relies on that having run first.
     */
    private TodoPlugin todoPlugin;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // register returns the plug-in instance. This is the only one kept, because the other two
        // are needed only for their channels.
        todoPlugin = TodoPlugin.register(flutterEngine);
        CacheManagerPlugin.register(flutterEngine);
        TodoAuthManagerPlugin.register(flutterEngine);
    }

    /**
     * Transparent when the intent's background_mode extra asks for it (widget actions), opaque
     * otherwise.
     */
    @Override
    protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
        return AppIntents.isTransparentBackground(getIntent())
                ? FlutterActivityLaunchConfigs.BackgroundMode.transparent
                : FlutterActivityLaunchConfigs.BackgroundMode.opaque;
    }

    /**
     * While Dart has back prevented (addPreventBack), the activity stays and Dart gets
     * onBackPressed instead; otherwise back works as usual.
     */
    @Override
    public void onBackPressed() {
        if (todoPlugin.shouldPreventBack()) {
            todoPlugin.sendBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
