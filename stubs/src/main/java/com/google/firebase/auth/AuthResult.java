// Stand-in for Firebase Authentication's AuthResult (not the real library): the result of a
// sign-in with the FirebaseAuth stand-in.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
