/*
 * Process-wide holder for the user's Settings object, backed by a UserSettingsCacheDatabase store
 * rooted at "user_settings"; save and get pass the entity straight through. Unlike the other
 * caches, load takes only the REST flag, and there is no listener or clear.
 */
package com.talsanix.best.cache;

import android.content.Context;

import com.talsanix.best.cache2.UserSettingsCache;
import com.talsanix.best.cache2.UserSettingsCacheDatabase;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.model.Settings;

public class SettingsCache {
    private static volatile SettingsCache instance;
    private Context context;
    private UserSettingsCache store;

    public static synchronized SettingsCache getInstance() {
        if (instance == null) {
            instance = new SettingsCache(GIDApplication.instance);
        }
        return instance;
    }

    private SettingsCache(Context context) {
        this.context = context;
        this.store = new UserSettingsCacheDatabase(context, "user_settings");
    }

    public void load(boolean useRest) {
        store.load(useRest);
    }

    public void save(Settings entity) {
        store.setSettings(entity);
    }

    public Settings get() {
        return store.getSettings();
    }
}
