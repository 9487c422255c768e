// Stand-in for Firebase Realtime Database's DatabaseError (not the real library): the type of an
// error of a database operation. This stand-in's database never fails an operation, so none is made.
package com.google.firebase.database;

/**
 * Abstract here, unlike Firebase's concrete class.
 */
public abstract class DatabaseError {

    public abstract String getDetails();

    public abstract DatabaseException toException();
}
