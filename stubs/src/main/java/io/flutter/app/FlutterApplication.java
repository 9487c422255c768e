// Stand-in for the Flutter embedding's io.flutter.app.FlutterApplication (not the real library): a plain
// Application; the engine here needs no start-up work of its own.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
