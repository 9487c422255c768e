// Stand-in for the Flutter embedding's FlutterActivityLaunchConfigs (not the real library): only the background mode.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {

    /** The background of a FlutterActivity's window; opaque is the default. */
    public enum BackgroundMode {
        opaque,
        transparent
    }
}
