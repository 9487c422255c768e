// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (not the real library): there is no
// config server, so fetch brings nothing new and activate has nothing to activate; getString answers
// the in-app defaults that the host gives through setDefaultsAsync.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private volatile Map<String, String> defaults = Collections.emptyMap();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> fetch() {
        // Completes at once with nothing; the real fetch asks the Remote Config backend.
        return Tasks.forResult(null);
    }

    /**
     * Answers whether fetched values were activated: never, as nothing is fetched.
     */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    /**
     * The value for the key, or "" when it has none.
     */
    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    /**
     * Replaces the defaults; each value is kept as its string.
     */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        this.defaults = values;
        return Tasks.forResult(null);
    }
}
