/*
 * Runs an automatic backup step at most about once per day, for logged-in users. It loads the
 * cache if needed, then compares the current time with "last_backup_auto_time" in the Flutter
 * preferences. When DateUtils.daysBetween gives a positive value and no sync is already running,
 * it forces CacheManager online, waits for the database-ready task, records the new backup time
 * and sleeps 15 seconds, then puts the online flag back. Every failure is logged or ignored, never
 * rethrown.
 */
package com.talsanix.best.plugins.notifications;

import android.content.Context;

import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.core.logging.AppLog;
import com.talsanix.best.plugins.preferences.FlutterPrefs;
import com.talsanix.best.util.DateUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class LocalSyncDataThread extends Thread {

    private Context context;

    LocalSyncDataThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        boolean isLogged = AuthManager.getInstance().isLoggedIn();
        AppLog.logMessage("LocalSyncDataThread run " + Thread.currentThread() + " , isLogged : " + isLogged);

        if (isLogged) {

            try {

                // Make sure the cache is loaded
                if (!CacheManager.loaded) {
                    CacheManager.getInstance().initCache();
                    CacheManager.getInstance().syncAll(false, false);
                }

                FlutterPrefs flutterPrefs = new FlutterPrefs(context);

                Map<String, ?> allFlutterPrefs = flutterPrefs.getAll();
                for (String key : allFlutterPrefs.keySet()) {
                    AppLog.logMessage("LocalSyncDataThread prefs " + key + " , " + allFlutterPrefs.get(key));
                }

                long lastBackupTime = flutterPrefs.getLong("last_backup_auto_time", 0L);
                // A stored time of 0, meaning no backup yet, is compared with the current time,
                // which counts as many days ago.
                long diffDays = DateUtils.daysBetween(System.currentTimeMillis(), lastBackupTime);
                AppLog.logMessage("LocalSyncDataThread get diffDays : " + diffDays);

                // Skipping while a sync is already running keeps this run from changing the online
                // flag under that sync.
                if (diffDays > 0 && !AuthManager.getInstance().isSyncRunning()) {

                    // The flag's previous value is read before it is forced to true, so the
                    // restore below puts back what was there.
                    boolean wasOnline = CacheManager.getInstance().isOnline();

                    try {

                        // Forces online to true for the duration. The saved value is
                        // restored below, outside the inner try, so it comes back even if the wait
                        // fails.
                        CacheManager.getInstance().setOnline(true);

                        Task<?> databaseReadyTask = CacheManager.getInstance().getDatabaseReadyTask();
                        Tasks.await(databaseReadyTask);

                        // save last time call
                        flutterPrefs.putLong("last_backup_auto_time", System.currentTimeMillis());

                        // waiting
                        Thread.sleep(15_000);

                    } catch (Throwable ex) {
                        // Ignore
                    }

                    // rollback
                    CacheManager.getInstance().setOnline(wasOnline);
                }

            } catch (Throwable ex) {

                // Errors from the login-gated work outside the inner try, such as cache loading or
                // reading preferences, end the run here with only a log line.
                AppLog.logMessage("LocalSyncDataThread run thread syncData error " + ex.getMessage());
            }
        }
    }
}
