// Stand-in for Firebase Realtime Database's core.Repo (not the real library): one client of the
// in-process server of its URL. It keeps a local copy; user writes apply locally at once and wait
// as pending writes until the client is online, then go to the server. Events and completions are
// delivered on the Android main thread.
package com.google.firebase.database.core;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.DatabaseServer;
import com.google.firebase.database.core.persistence.PersistenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Everything runs under the one lock of the backend (DatabaseServer.class). */
public class Repo {

    private final Context ctx;
    private final SyncTree serverSyncTree;
    private final DatabaseServer server;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Long, Runnable> completions = new HashMap<>();
    private ExecutorService runLoop;
    private long nextWriteId = 1;
    private boolean online;

    /** Connects at once, as the real client does until told goOffline. */
    public Repo(RepoInfo repoInfo, Context ctx) {
        this.ctx = ctx;
        this.serverSyncTree = new SyncTree(new PersistenceManager());
        this.server = DatabaseServer.forUrl("https://" + repoInfo.host);
        goOnline();
    }

    private SyncTree getServerSyncTree() {
        return serverSyncTree;
    }

    /** Runs runnable on the repo's own thread, in order. */
    public synchronized void scheduleNow(Runnable runnable) {
        if (runLoop == null) {
            runLoop = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "FirebaseDatabaseWorker");
                thread.setDaemon(true);
                return thread;
            });
        }
        runLoop.execute(runnable);
    }

    public void postEvent(Runnable event) {
        mainHandler.post(event);
    }

    /** The view's node at path (pending writes included). */
    public Object getLocalValue(Path path) {
        synchronized (DatabaseServer.class) {
            return path.get(getServerSyncTree().getLocalView());
        }
    }

    public void addEventRegistration(Consumer<Object> registration) {
        synchronized (DatabaseServer.class) {
            getServerSyncTree().addEventRegistration(registration);
        }
    }

    public void removeEventRegistration(Consumer<Object> registration) {
        synchronized (DatabaseServer.class) {
            getServerSyncTree().removeEventRegistration(registration);
        }
    }

    public Iterable<Consumer<Object>> getEventRegistrations() {
        return getServerSyncTree().getEventRegistrations();
    }

    /**
     * A user write (see UserWriteRecord): applied locally at once; sent to the server now when
     * online, else when the client goes online. onComplete (may be null) runs on the main thread
     * once the server has it.
     */
    public void write(Path path, Object overwrite, Map<String, Object> merge, Runnable onComplete) {
        synchronized (DatabaseServer.class) {
            UserWriteRecord write = new UserWriteRecord(nextWriteId++, path, overwrite, merge);
            getServerSyncTree().getPersistenceManager().saveUserWrite(write);
            if (onComplete != null) completions.put(write.getWriteId(), onComplete);
            getServerSyncTree().raiseEvents();
            if (online) sendPendingWrites();
        }
    }

    /** Connects: the local copy becomes the server's tree, and the pending writes go to it. */
    public void goOnline() {
        synchronized (DatabaseServer.class) {
            if (online) return;
            online = true;
            server.connect(this);
            getServerSyncTree().getPersistenceManager().updateServerCache(server.getRoot());
            getServerSyncTree().raiseEvents();
            sendPendingWrites();
        }
    }

    public void goOffline() {
        synchronized (DatabaseServer.class) {
            online = false;
            server.disconnect(this);
        }
    }

    /** From the server while connected: its tree after a change. */
    public void onServerData(Object tree) {
        synchronized (DatabaseServer.class) {
            getServerSyncTree().getPersistenceManager().updateServerCache(tree);
            getServerSyncTree().raiseEvents();
        }
    }

    private void sendPendingWrites() {
        PersistenceManager persistenceManager = getServerSyncTree().getPersistenceManager();
        for (UserWriteRecord write : persistenceManager.loadUserWrites()) {
            server.apply(write);
            persistenceManager.removeUserWrite(write.getWriteId());
            Runnable onComplete = completions.remove(write.getWriteId());
            if (onComplete != null) postEvent(onComplete);
        }
    }
}
