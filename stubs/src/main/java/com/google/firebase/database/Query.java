// Stand-in for Firebase Realtime Database's Query (not the real library): a location with an
// optional orderByChild and equalTo/startAt/endAt bounds (Boolean, String or double), read once or
// listened to child by child from the client's local copy; callbacks run on the main thread.
package com.google.firebase.database;

import com.google.firebase.database.core.Path;
import com.google.firebase.database.core.Repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public class Query {

    final FirebaseDatabase database;
    final Path path;
    private final String orderBy;
    private final Object start;
    private final Object end;

    Query(FirebaseDatabase database, Path path, String orderBy, Object start, Object end) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String key) {
        // Replaces any earlier ordering, whereas Firebase throws when orderBy is called twice on a
        // query.
        return new Query(database, path, key, start, end);
    }

    public Query equalTo(boolean value) {
        // Overwrites any earlier bounds, whereas Firebase throws when equalTo is combined with
        // startAt or endAt or is called twice.
        return new Query(database, path, orderBy, value, value);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value, value);
    }

    public Query equalTo(double value) {
        return new Query(database, path, orderBy, value, value);
    }

    public Query startAt(boolean value) {
        // Replaces an earlier lower bound from startAt or equalTo, where Firebase throws instead.
        return new Query(database, path, orderBy, value, end);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderBy, value, end);
    }

    public Query startAt(double value) {
        return new Query(database, path, orderBy, value, end);
    }

    public Query endAt(boolean value) {
        return new Query(database, path, orderBy, start, value);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderBy, start, value);
    }

    public Query endAt(double value) {
        return new Query(database, path, orderBy, start, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /** One onDataChange with the local copy (pending writes included), on the main thread. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        // Answers from the local copy even before any server data has arrived, whereas Firebase
        // waits for the server when the data is not yet cached.
        Repo repo = database.ensureRepo();
        Object node = repo.getLocalValue(path);
        if (orderBy != null || start != null || end != null) {
            Map<String, Object> matches = filter(node, orderBy, start, end);
            node = matches.isEmpty() ? null : matches;
        }
        DataSnapshot snapshot = new DataSnapshot(getRef(), node);
        repo.postEvent(() -> listener.onDataChange(snapshot));
    }

    /** onChildAdded for each matching child now, then added/changed/removed as they change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo repo = database.ensureRepo();
        repo.addEventRegistration(new ChildRegistration(repo, listener));
        return listener;
    }

    /** Stops listener at this location; events not yet delivered are dropped. */
    public void removeEventListener(ChildEventListener listener) {
        Repo repo = database.ensureRepo();
        for (Consumer<Object> registration : repo.getEventRegistrations()) {
            if (registration instanceof ChildRegistration
                    && ((ChildRegistration) registration).listener == listener
                    && ((ChildRegistration) registration).query().path.equals(path)) {
                ((ChildRegistration) registration).active = false;
                repo.removeEventRegistration(registration);
            }
        }
    }

    /** Told each new view of the tree; raises the child events that differ from the last view. */
    private class ChildRegistration implements Consumer<Object> {
        final Repo repo;
        final ChildEventListener listener;
        volatile boolean active = true;
        private Map<String, Object> shown = new LinkedHashMap<>();

        ChildRegistration(Repo repo, ChildEventListener listener) {
            this.repo = repo;
            this.listener = listener;
        }

        Query query() {
            return Query.this;
        }

        @Override
        public void accept(Object tree) {
            Map<String, Object> now = filter(path.get(tree), orderBy, start, end);
            DatabaseReference ref = getRef();
            for (Map.Entry<String, Object> old : shown.entrySet()) {
                if (!now.containsKey(old.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(ref.child(old.getKey()), old.getValue());
                    repo.postEvent(() -> { if (active) listener.onChildRemoved(snapshot); });
                }
            }
            String previous = null;
            // onChildMoved is never raised here, whereas Firebase raises it when a child's order
            // value moves it to a new position.
            for (Map.Entry<String, Object> child : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue());
                String previousKey = previous;
                if (!shown.containsKey(child.getKey())) {
                    repo.postEvent(() -> { if (active) listener.onChildAdded(snapshot, previousKey); });
                } else if (!Objects.equals(shown.get(child.getKey()), child.getValue())) {
                    repo.postEvent(() -> { if (active) listener.onChildChanged(snapshot, previousKey); });
                }
                previous = child.getKey();
            }
            shown = now;
        }
    }

    /**
     * The children of node that fall within [start, end] of the orderBy child's value (every child
     * when there are no bounds), ordered by that value, then by key.
     */
    static Map<String, Object> filter(Object node, String orderBy, Object start, Object end) {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) children.addAll(((Map<String, Object>) node).entrySet());
        Path index = orderBy == null ? null : new Path(orderBy);
        if (index != null) {
            Collections.sort(children, Comparator.comparing(child -> index.get(child.getValue()), Query::compare));
        }
        Map<String, Object> matches = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            Object value = index == null ? null : index.get(child.getValue());
            if ((start == null || compare(value, start) >= 0) && (end == null || compare(value, end) <= 0)) {
                matches.put(child.getKey(), child.getValue());
            }
        }
        return matches;
    }

    /** The database's value order: null, false, true, numbers, strings, objects. */
    private static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }
}
