/*
 * Process-wide holder for a single SyncStats record, stored through a UserDataCacheDatabase rooted
 * at "user_data" and created lazily from GIDApplication.instance. Reads, saves, loading and
 * listener registration go straight to the store.
 */
package com.talsanix.best.cache;

import android.content.Context;

import com.talsanix.best.cache2.UserDataCacheDatabase;
import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.model.SyncStats;

public class UserDataCache {
    private static volatile UserDataCache instance;
    private Context context;
    private com.talsanix.best.cache2.UserDataCache store;

    /**
     * The class-level lock keeps lazy creation to a single instance.
     */
    public static synchronized UserDataCache getInstance() {
        if (instance == null) {
            instance = new UserDataCache(GIDApplication.instance);
        }
        return instance;
    }

    private UserDataCache(Context context) {
        this.context = context;
        this.store = new UserDataCacheDatabase(context, "user_data");
    }

    public void load(boolean useRest, boolean skipLoad) {
        store.load(useRest, skipLoad);
    }

    public void save(SyncStats entity) {
        store.setData(entity);
    }

    public SyncStats get() {
        return store.getData();
    }

    public void setListener(DataChangeListener listener) {
        store.setListener(listener);
    }

    public void clear() {
        // Clearing maps to the store's stop method rather than to a clear call.
        store.stop();
    }

}
