// Stand-in for Firebase Realtime Database's core.Context (not the real library): the settings of a
// database instance, fixed once its Repo exists.
package com.google.firebase.database.core;

public class Context {

    public boolean persistenceEnabled;
    public long persistenceCacheSizeBytes;
}
