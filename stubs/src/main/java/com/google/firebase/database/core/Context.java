// Stand-in for Firebase Realtime Database's core.Context (not the real library): the settings of a
// database instance, which the app reads from its Repo. This stand-in's database keeps none of them.
package com.google.firebase.database.core;

public class Context {
}
