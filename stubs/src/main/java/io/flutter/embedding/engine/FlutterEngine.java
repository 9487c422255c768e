// Stand-in for the Flutter embedding's FlutterEngine (not the real library): no Dart VM; it holds the plug-ins and
// the messenger through which the host plays the Dart side (see io.flutter.plugin.common.BinaryMessenger).
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {

    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger));
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** The messenger between the plug-ins and the Dart side (the host). */
    public BinaryMessenger getDartExecutor() {
        // Gives the messenger itself; the real engine gives a DartExecutor implementing the
        // BinaryMessenger interface.
        return messenger;
    }
}
