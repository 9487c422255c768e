// Stand-in for Firebase Realtime Database's core.SyncTree (not the real library): the client's view
// (local copy with the pending writes on top) and the listeners that are told when it changes.
package com.google.firebase.database.core;

import com.google.firebase.database.core.persistence.PersistenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SyncTree {

    private final PersistenceManager persistenceManager;
    private final List<Consumer<Object>> registrations = new CopyOnWriteArrayList<>();

    public SyncTree(PersistenceManager persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    public PersistenceManager getPersistenceManager() {
        return persistenceManager;
    }

    /** The last tree from the server with every pending write applied, oldest first. */
    public Object getLocalView() {
        Object tree = persistenceManager.serverCache();
        for (UserWriteRecord write : persistenceManager.loadUserWrites()) {
            tree = write.applyTo(tree);
        }
        return tree;
    }

    /** Adds a registration and hands it the current view. */
    public void addEventRegistration(Consumer<Object> registration) {
        registrations.add(registration);
        registration.accept(getLocalView());
    }

    public void removeEventRegistration(Consumer<Object> registration) {
        registrations.remove(registration);
    }

    public List<Consumer<Object>> getEventRegistrations() {
        return registrations;
    }

    /** Hands the current view to every registration. */
    public void raiseEvents() {
        Object view = getLocalView();
        for (Consumer<Object> registration : registrations) {
            registration.accept(view);
        }
    }
}
