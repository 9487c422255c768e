// Stand-in for Firebase Realtime Database's FirebaseDatabase (not the real library): one instance
// per database URL; its Repo (the client of the in-process DatabaseServer of that URL) is made on
// first use.
package com.google.firebase.database;

import com.google.firebase.database.core.Context;
import com.google.firebase.database.core.Path;
import com.google.firebase.database.core.Repo;
import com.google.firebase.database.core.RepoInfo;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final RepoInfo repoInfo;
    private final Context config = new Context();
    private Repo repo;

    private FirebaseDatabase(RepoInfo repoInfo) {
        this.repoInfo = repoInfo;
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        RepoInfo repoInfo = new RepoInfo(url);
        return instances.computeIfAbsent(repoInfo.host, host -> new FirebaseDatabase(repoInfo));
    }

    public DatabaseReference getReference() {
        ensureRepo();
        return new DatabaseReference(this, new Path(""));
    }

    public void goOnline() {
        ensureRepo().goOnline();
    }

    public void goOffline() {
        ensureRepo().goOffline();
    }

    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        // Only checks that it is called before first use and stores nothing, whereas Firebase then
        // keeps the data on disk.
        assertUnfrozen("setPersistenceEnabled");
    }

    public synchronized void setPersistenceCacheSizeBytes(long cacheSizeInBytes) {
        // Has no range check here, whereas Firebase rejects sizes under 1 MB or over 100 MB.
        assertUnfrozen("setPersistenceCacheSizeBytes");
    }

    private void assertUnfrozen(String methodName) {
        if (repo != null) {
            throw new DatabaseException("Calls to " + methodName + "() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    synchronized Repo ensureRepo() {
        if (repo == null) repo = new Repo(repoInfo, config);
        return repo;
    }

    static synchronized void clearInstances() {
        instances.clear();
    }
}
