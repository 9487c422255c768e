// Stand-in for Firebase Authentication's FirebaseAuth (not the real library): a sign-in service kept
// in this process. An account is made on its first sign-in with an email and password; its uid is
// derived from the email, so it is stable. Each signed-in user gets random, opaque id tokens, and
// verifyIdToken is the server side that the Realtime Database stand-in's REST server asks.
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static FirebaseAuth instance;

    private final SecureRandom random = new SecureRandom();
    // Accounts and their passwords, keyed by the lower-cased email.
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    // Every id token handed out and not yet revoked, to the uid it was handed to.
    private final Map<String, String> tokens = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in, making the account on its first sign-in; the user becomes the current user with a
     * fresh id token. Fails for a malformed email, an empty password or a wrong password.
     */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isWellFormed(email)) {
            return Tasks.forException(new FirebaseException("The email address is badly formatted."));
        }
        String key = email.trim().toLowerCase(Locale.ROOT);
        String known = passwords.get(key);
        if (password == null || password.isEmpty() || (known != null && !known.equals(password))) {
            return Tasks.forException(new FirebaseException("The password is invalid or the user does not have a password."));
        }
        FirebaseUser user = accounts.get(key);
        if (user == null) {
            user = new FirebaseUser(this, uidFor(key), email.trim());
            accounts.put(key, user);
            passwords.put(key, password);
        }
        if (currentUser != null && currentUser != user) revokeTokens(currentUser);
        currentUser = user;
        user.idToken = issueToken(user);
        Log.i(TAG, "signed in " + user.getEmail() + " as " + user.getUid());
        FirebaseUser signedIn = user;
        // Returns a task that is already complete, whereas the SDK's task completes later, after a
        // network call.
        return Tasks.forResult(() -> signedIn);
    }

    /**
     * Signs the current user out; the tokens handed to that user are refused from now on.
     */
    public synchronized void signOut() {
        if (currentUser != null) {
            // The SDK's sign-out leaves ID tokens already issued valid until they expire; this
            // stub drops them at once.
            revokeTokens(currentUser);
            Log.i(TAG, "signed out " + currentUser.getUid());
        }
        currentUser = null;
    }

    /**
     * Fails for an empty or malformed address; otherwise the email counts as sent (to the log).
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!isWellFormed(email)) {
            return Tasks.forException(new FirebaseException("The email address is badly formatted."));
        }
        Log.i(TAG, "password reset email sent to " + email.trim());
        return Tasks.forResult(null);
    }

    /**
     * Server side: the uid of the user a token was handed to, while that user is signed in; null
     * for a missing, unknown or revoked token.
     */
    public synchronized String verifyIdToken(String idToken) {
        if (idToken == null || currentUser == null) return null;
        String uid = tokens.get(idToken);
        return currentUser.getUid().equals(uid) ? uid : null;
    }

    synchronized Task<GetTokenResult> getIdToken(FirebaseUser user, boolean forceRefresh) {
        if (user != currentUser) {
            return Tasks.forException(new FirebaseException("This user is not signed in."));
        }
        if (forceRefresh || user.idToken == null) user.idToken = issueToken(user);
        return Tasks.forResult(new GetTokenResult(user.idToken));
    }

    private String issueToken(FirebaseUser user) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        // Produces 32 random bytes in URL-safe Base64, whereas the SDK issues signed JWTs.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, user.getUid());
        return token;
    }

    private void revokeTokens(FirebaseUser user) {
        tokens.values().removeIf(uid -> uid.equals(user.getUid()));
        user.idToken = null;
    }

    private static boolean isWellFormed(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    private static String uidFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 14; i++) uid.append(String.format("%02x", digest[i]));
            return uid.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
