// Stand-in for Cloud Firestore's DocumentSnapshot (not the real library): the fields of one
// document of the FirebaseFirestore stand-in at the time it was read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    // Null when the document does not exist.
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public Object get(String field) {
        // Plain key; Firestore takes a dotted name as a nested path.
        return data == null ? null : data.get(field);
    }
}
