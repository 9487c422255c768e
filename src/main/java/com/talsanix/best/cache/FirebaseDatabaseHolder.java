/*
 * Static holder for the realtime database handle the cache uses. init always builds a new holder
 * and replaces the current one; release clears it, and getInstance returns null until the next
 * init. The constructor falls back to the default app's URL when none is given and starts offline.
 * Pending-write checks go through FirebaseHelper.
 */
package com.talsanix.best.cache;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.talsanix.best.core.logging.AppLog;

public class FirebaseDatabaseHolder {

    private FirebaseDatabase database;

    private boolean online;
    private static volatile FirebaseDatabaseHolder instance;

    private FirebaseDatabaseHolder(String databaseUrl) {
        try {

            if (databaseUrl == null || databaseUrl.isEmpty()) {
                databaseUrl = FirebaseApp.getInstance().getOptions().getDatabaseUrl();
            }

            database = FirebaseDatabase.getInstance(databaseUrl);
            // Persistence can only be set before a database is first used. It is therefore
            // enabled, with a 100 MB cache, only when FirebaseHelper reports no repo yet, and a
            // later holder for the same URL skips it.
            if (FirebaseHelper.getRepo(database) == null) {
                database.setPersistenceEnabled(true);
                database.setPersistenceCacheSizeBytes(100 * 1024 * 1024);
            }

            setOnline(false);

        } catch (Throwable error) {
            AppLog.logMessage("create FirebaseDatabaseCache error : " + error.getMessage());
        }
    }

    public static FirebaseDatabaseHolder getInstance() {
        return instance;
    }

    public static void init(String databaseUrl) {
        instance = new FirebaseDatabaseHolder(databaseUrl);
    }

    public DatabaseReference getRootReference() {
        return database.getReference();
    }

    public void setOnline(boolean online) {
        this.online = online;
        if (online)
            database.goOnline();
        else
            database.goOffline();
    }

    public boolean isOnline() {
        return online;
    }

    public void release(boolean purgeCache) {

        if (purgeCache) {
            FirebaseHelper.purgeWrites(database);
        }

        instance = null;
    }

    public boolean hasPendingWrites() {
        return FirebaseHelper.hasPendingWrites(database);
    }

    public Task<Void> awaitPendingWrites() {
        return FirebaseHelper.awaitPendingWrites(database);
    }
}
