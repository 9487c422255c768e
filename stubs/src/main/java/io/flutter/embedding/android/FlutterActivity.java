// Stand-in for the Flutter embedding's FlutterActivity (not the real library): creates a stand-in FlutterEngine,
// attaches ActivityAware plug-ins, lets a subclass configure the engine and choose the background mode, and hands
// activity results and new intents to the listeners that plug-ins added. It draws no Flutter UI.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getBackgroundMode() == FlutterActivityLaunchConfigs.BackgroundMode.transparent) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Called once the engine exists and is attached to this activity; subclasses add their plug-ins here. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** Opaque unless a subclass says otherwise. */
    protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
        // Fixed here; the real activity reads the mode from its launch intent's extras, so a
        // transparent launch needs a subclass override.
        return FlutterActivityLaunchConfigs.BackgroundMode.opaque;
    }

    /** The engine created in onCreate (public here so that the host can reach its messenger). */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.getPlugins().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        flutterEngine.getPlugins().onNewIntent(intent);
    }
}
