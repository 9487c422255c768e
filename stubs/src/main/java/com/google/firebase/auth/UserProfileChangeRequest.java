// Stand-in for Firebase Authentication's UserProfileChangeRequest (not the real library): the
// profile changes that FirebaseUser.updateProfile applies; only the photo URI is used.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Carries only the photo URI, whereas Firebase's request can also change the display name.
 */
public class UserProfileChangeRequest {

    private final Uri photoUri;
    private final boolean photoUriSet;

    private UserProfileChangeRequest(Uri photoUri, boolean photoUriSet) {
        this.photoUri = photoUri;
        this.photoUriSet = photoUriSet;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    boolean isPhotoUriSet() {
        return photoUriSet;
    }

    public static class Builder {

        private Uri photoUri;
        private boolean photoUriSet;

        /**
         * A null URI asks to remove the photo.
         */
        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            this.photoUriSet = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(photoUri, photoUriSet);
        }
    }
}
