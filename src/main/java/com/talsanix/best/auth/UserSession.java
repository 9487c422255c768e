/*
 * Builds a one-shot JSON snapshot of the signed-in FirebaseUser without blocking. Each field is
 * read synchronously, and the token is read only if it is already there. The single shared
 * instance holds no state of its own.
 */
package com.talsanix.best.auth;

import com.talsanix.best.core.logging.AppLog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import org.json.JSONObject;

/**
 * The signed-in user as JSON for the Dart side (TodoAuthManagerPlugin getIdToken).
 */
public class UserSession {

    /**
     * Created lazily by the synchronized getInstance.
     */
    private static volatile UserSession instance;

    private UserSession() {
    }

    public static synchronized UserSession getInstance() {
        if (instance == null)
            instance = new UserSession();

        return instance;
    }

    /**
     * The current user's uid, email, photoUrl and idToken as a JSON object string, or null when
     * signed out. Keys without a value are left out. Called on the main thread, so the id token is
     * taken only when its task has already completed; it is never awaited.
     */
    public String getUserJson() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null)
            return null;

        try {
            JSONObject json = new JSONObject();
            json.put("uid", user.getUid());
            json.putOpt("email", user.getEmail());
            // getPhotoUrl is read twice; this guard keeps toString from running on null.
            if (user.getPhotoUrl() != null)
                json.put("photoUrl", user.getPhotoUrl().toString());

            Task<GetTokenResult> tokenTask = user.getIdToken(false);
            // A pending or failed token task leaves idToken out instead of waiting. The same call
            // can therefore return JSON with or without idToken, depending on timing. putOpt also
            // skips a null token.
            if (tokenTask.isComplete() && tokenTask.isSuccessful())
                json.putOpt("idToken", tokenTask.getResult().getToken());

            return json.toString();
        } catch (Throwable error) {
            AppLog.logMessage("UserSession getUserJson error " + error.getMessage());
            return null;
        }
    }
}
