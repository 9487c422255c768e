// Stand-in for Firebase Realtime Database's DatabaseError (not the real library): an error of a
// database operation, with its message and details.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;
    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
