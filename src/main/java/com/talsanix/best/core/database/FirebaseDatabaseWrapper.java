/*
 * Wraps a FirebaseDatabase and reaches into the SDK's private members by reflection, along the
 * chain FirebaseDatabase repo, then Repo server SyncTree, then SyncTree PersistenceManager and its
 * storage layer. purgeCache walks that chain, takes the database offline and schedules the storage
 * layer's purgeCache on the Repo's run loop inside a persistence transaction. getPendingWrites
 * walks the same chain to read the user writes still held in persistence. awaitPendingWrites polls
 * it from a background thread until it is empty or ten seconds pass. Reflection errors are caught
 * and logged, leaving null, an empty list or a failed Task.
 */
package com.talsanix.best.core.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.core.Context;
import com.google.firebase.database.core.Repo;
import com.google.firebase.database.core.SyncTree;
import com.google.firebase.database.core.UserWriteRecord;
import com.google.firebase.database.core.persistence.PersistenceManager;

import com.talsanix.best.core.logging.AppLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabaseWrapper {
    /**
     * Looked up once by initRepoField; stays null if that lookup failed.
     */
    private Field repoField;
    private FirebaseDatabase database;

    public FirebaseDatabaseWrapper(FirebaseDatabase database) {
        this.database = database;
        initRepoField();
    }

    /**
     * Makes the field accessible only for the read and resets it afterwards. Any failure,
     * including a null repoField, is logged and gives null, which purgeCache treats as nothing to
     * do.
     */
    public Repo getRepo() {
        try {
            this.repoField.setAccessible(true);
            Repo repoObj = (Repo) this.repoField.get(this.database);
            this.repoField.setAccessible(false);
            return repoObj;
        } catch (Throwable th) {
            th.printStackTrace();
            AppLog.logMessage("FirebaseDatabaseWrapper getRepo error: " + th.getMessage());
            return null;
        }
    }

    // Goes offline, then reaches the Firebase persistence layer via reflection to purge its local cache.
    public void purgeCache() {
        try {
            final Repo repo = getRepo();
            if (repo == null) {
                return;
            }

            // The connection is dropped before the purge is scheduled, and it is not reopened
            // here.
            goOffline();

            Field fieldContext = Repo.class.getDeclaredField("ctx");
            fieldContext.setAccessible(true);
            Context context = (Context) fieldContext.get(repo);
            fieldContext.setAccessible(false);

            // getServerSyncTree is private on Repo, so it is invoked by reflection rather than
            // called directly.
            Method methodServerSyncTree = Repo.class.getDeclaredMethod("getServerSyncTree");
            methodServerSyncTree.setAccessible(true);
            SyncTree serverSyncTree = (SyncTree) methodServerSyncTree.invoke(repo);
            methodServerSyncTree.setAccessible(false);

            Field fieldPersistenceManager = SyncTree.class.getDeclaredField("persistenceManager");
            fieldPersistenceManager.setAccessible(true);
            final PersistenceManager persistenceManager = (PersistenceManager) fieldPersistenceManager.get(serverSyncTree);
            fieldPersistenceManager.setAccessible(false);

            // getDeclaredField only sees fields declared on that exact class, so this uses the
            // runtime class of the persistence manager rather than PersistenceManager.
            Field fieldStorageLayer = persistenceManager.getClass().getDeclaredField("storageLayer");
            fieldStorageLayer.setAccessible(true);
            final Object storageLayer = fieldStorageLayer.get(persistenceManager);
            fieldStorageLayer.setAccessible(false);

            Method methodPurgeCache = storageLayer.getClass().getDeclaredMethod("purgeCache");
            // Left accessible here; invokePurge resets it after the call, once the scheduled work
            // has run.
            methodPurgeCache.setAccessible(true);

            // The purge does not run on this thread. scheduleNow queues it on the Repo's own run
            // loop, so purgeCache returns before the cache is cleared. Errors from the purge are
            // therefore reported by invokePurge, not by the catch below.
            repo.scheduleNow(() -> purgeInTransaction(persistenceManager, methodPurgeCache, storageLayer));
        } catch (Throwable th) {
            th.printStackTrace();
            AppLog.logMessage("FirebaseDatabaseWrapper purgeCache error " + th.getMessage());
        }
    }

    private static void purgeInTransaction(PersistenceManager persistenceManager, Method methodPurgeCache, Object storageLayer) {
        persistenceManager.runInTransaction(() -> invokePurge(methodPurgeCache, storageLayer));
    }

    /**
     * Returns null as the value handed back through runInTransaction; invoke failures are logged
     * and not rethrown out of the transaction.
     */
    private static Object invokePurge(Method methodPurgeCache, Object storageLayer) {
        try {
            methodPurgeCache.invoke(storageLayer);
            methodPurgeCache.setAccessible(false);
        } catch (Throwable th) {
            th.printStackTrace();
            AppLog.logMessage("FirebaseDatabaseWrapper purgeCache scheduleNow error " + th.getMessage());
        }
        return null;
    }

    public List<UserWriteRecord> getPendingWrites() {
        try {
            // Reads the repo field directly instead of through repoField and getRepo; the rest of
            // the chain matches purgeCache.
            Field fieldRepo = FirebaseDatabase.class.getDeclaredField("repo");
            fieldRepo.setAccessible(true);
            Repo repo = (Repo) fieldRepo.get(database);
            fieldRepo.setAccessible(false);

            Method methodServerSyncTree = Repo.class.getDeclaredMethod("getServerSyncTree");
            methodServerSyncTree.setAccessible(true);
            SyncTree serverSyncTree = (SyncTree) methodServerSyncTree.invoke(repo);
            methodServerSyncTree.setAccessible(false);

            Field fieldPersistenceManager = SyncTree.class.getDeclaredField("persistenceManager");
            fieldPersistenceManager.setAccessible(true);
            PersistenceManager persistenceManager = (PersistenceManager) fieldPersistenceManager.get(serverSyncTree);
            fieldPersistenceManager.setAccessible(false);

            List<UserWriteRecord> loadUserWrites = persistenceManager.loadUserWrites();
            AppLog.logMessage("FirebaseDatabaseWrapper syncData loadUserWrites : " + loadUserWrites.size());
            return loadUserWrites;
        } catch (Throwable th) {
            AppLog.logMessage("FirebaseDatabaseWrapper syncData error : " + th.getMessage());
            // Failures yield an empty list, which pollUntilWritesDone also reads as all writes
            // being done.
            return new ArrayList<>();
        }
    }

    private void initRepoField() {
        try {
            this.repoField = FirebaseDatabase.class.getDeclaredField("repo");
        } catch (Throwable th) {
            th.printStackTrace();
            AppLog.logMessage("FirebaseDatabaseWrapper deferredInitialization error: " + th.getMessage());
        }
    }

    public void goOffline() {
        database.goOffline();
    }

    /**
     * Returns at once; the Task completes from the polling thread.
     */
    public Task<Void> awaitPendingWrites() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Thread(() -> pollUntilWritesDone(source)).start();
        return source.getTask();
    }

    private void pollUntilWritesDone(TaskCompletionSource<Void> source) {
        try {
            long startTime = System.currentTimeMillis();
            while (true) {
                // Sleeps before each check, so the first check comes at about 500 ms. The 10000 ms
                // limit is checked only after a non-empty result, which allows roughly twenty
                // checks before the Task fails with "over limit time".
                Thread.sleep(500);
                if (getPendingWrites().size() == 0) {
                    source.setResult(null);
                    return;
                }

                long elapsedTime = System.currentTimeMillis() - startTime;
                if (elapsedTime >= 10000) {
                    throw new Exception("over limit time");
                }
            }
        } catch (Throwable th) {
            AppLog.logMessage("FirebaseDatabaseWrapper waitForPendingWrites error " + th.getMessage());
            // Timeouts, interruptions and other errors all surface as a new Exception carrying
            // only the original message.
            source.setException(new Exception(th.getMessage()));
        }
    }

}
