/*
 * Runs the full cache load off the main thread and reports the outcome. When a user is logged in,
 * it initializes the cache and syncs everything, then CacheManager.broadcastLoadResult publishes
 * success or failure on the main thread. A logged-out user or any Throwable yields false.
 */
package com.talsanix.best.cache;

import android.content.Context;
import android.os.AsyncTask;

import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.core.logging.AppLog;

public class CacheLoadTask extends AsyncTask<Void, Void, Boolean> {
    private Context context;
    private boolean useRestApi, isNewUser;

    public CacheLoadTask(Context applicationContext, boolean useRestApi, boolean isNewUser) {
        // Keeps the application context rather than the caller's, so the task does not hold on to
        // an activity while it runs.
        this.context = applicationContext.getApplicationContext();
        this.useRestApi = useRestApi;
        this.isNewUser = isNewUser;
    }

    protected Boolean doInBackground(Void... voids) {
        try {
            if (AuthManager.getInstance().isLoggedIn()) {
                AppLog.logMessage("CacheLoadTask doInBackground useRestApi " + useRestApi);

                long time = System.currentTimeMillis();
                CacheManager cache = CacheManager.getInstance();
                // initCache sets up the database holder before syncAll runs the store loads.
                cache.initCache();
                cache.syncAll(useRestApi, isNewUser);
                AppLog.logMessage("CacheManager load cached " + (System.currentTimeMillis() - time));

                return true;
            } else {
                return false;
            }
        } catch (Throwable error) {
            error.printStackTrace();
            AppLog.logMessage("CacheLoadTask doInBackground error : " + error.getMessage());

            error.printStackTrace();
            return false;
        }
    }

    protected void onPostExecute(Boolean success) {
        AppLog.logMessage("CacheLoadTask onPostExecute " + success);

        // Broadcast the intent and notify the UI
        CacheManager.broadcastLoadResult(context, success);
    }
}
