// Stand-in for Firebase Authentication's FirebaseUser (not the real library): an account of the
// FirebaseAuth stand-in, with its uid, email, photo URL and current id token.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private volatile Uri photoUrl;
    // Guarded by auth.
    String idToken;

    FirebaseUser(FirebaseAuth auth, String uid, String email) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /**
     * The user's id token; forceRefresh hands out a fresh one. Fails once the user is signed out.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return auth.getIdToken(this, forceRefresh);
    }

    /**
     * Applies the request's changes; a photo URI set to null removes the photo.
     */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.isPhotoUriSet()) photoUrl = request.getPhotoUri();
        // Completes at once with the photo changed only in this object, whereas Firebase's task
        // completes after the change reaches its server.
        return Tasks.forResult(null);
    }
}
