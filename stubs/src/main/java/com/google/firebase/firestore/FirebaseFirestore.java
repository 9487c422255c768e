// Stand-in for Cloud Firestore's FirebaseFirestore (not the real library): documents kept in this
// process, keyed by their path "collection/document"; the host fills them with DocumentReference.set.
package com.google.firebase.firestore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    // Document path to its fields.
    final Map<String, Map<String, Object>> documents = new ConcurrentHashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        // Needs no FirebaseApp here; the real getInstance throws when none is initialized.
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
