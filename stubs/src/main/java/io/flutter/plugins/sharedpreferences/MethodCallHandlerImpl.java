// Stand-in for the Flutter shared_preferences plug-in's MethodCallHandlerImpl (not the real
// library): only what the app reaches by reflection, the "FlutterSharedPreferences" store and its
// entries as the Dart side saved them.
package io.flutter.plugins.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

class MethodCallHandlerImpl {

    private static final String SHARED_PREFERENCES_NAME = "FlutterSharedPreferences";
    /** Every key the Dart side writes starts with this. */
    private static final String PREFIX = "flutter.";

    private final SharedPreferences preferences;

    MethodCallHandlerImpl(Context context) {
        preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the Dart side's entries, keys with their "flutter." prefix and values as stored
     * (ints as Long, bools as Boolean, strings as String). Entries without the prefix are left out.
     */
    private Map<String, Object> getAllPrefs() {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(PREFIX)) {
                // Values go out unchanged in this stub, unlike the plug-in's getAllPrefs, which
                // decodes prefixed strings back into lists, big integers and doubles.
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
