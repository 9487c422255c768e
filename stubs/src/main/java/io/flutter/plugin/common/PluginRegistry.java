// Stand-in for the Flutter embedding's io.flutter.plugin.common.PluginRegistry (not the real library): only the
// activity-result and new-intent listener types.
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {

    interface ActivityResultListener {

        /** True when this listener handled the result. */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface NewIntentListener {

        /** True when this listener handled the intent. */
        boolean onNewIntent(Intent intent);
    }
}
