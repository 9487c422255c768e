/*
 * Identity questions go straight to FirebaseAuth on every call, so sign-in and sign-out are seen
 * at once. A single lazily created instance serves every caller. The token is the one piece of
 * cached state, and it lives in a volatile field so that a value written on the fetch thread is
 * seen by readers on other threads.
 */
package com.talsanix.best.auth;

import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.core.logging.AppLog;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * The app's view of the signed-in user, read from FirebaseAuth's current user each time. Only the
 * id token is kept, between refreshToken and getToken.
 */
public class AuthManager {

    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from
     * building two instances.
     */
    private static volatile AuthManager instance;

    /**
     * Volatile because refreshToken writes it on a worker thread while getToken may read it on
     * another.
     */
    private volatile String token;

    private AuthManager() {
    }

    public static synchronized AuthManager getInstance() {
        if (instance == null)
            instance = new AuthManager();

        return instance;
    }

    /**
     * The current user's uid, or null when signed out.
     */
    public String getUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getUid() : null;
    }

    /**
     * True only while a user is signed in.
     */
    public boolean isLoggedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * A sync runs while the database is online, sending the pending writes; LocalSyncDataThread
     * forces it on for its own sync.
     */
    public boolean isSyncRunning() {
        return CacheManager.getInstance().isOnline();
    }

    /**
     * The id token kept by the last refreshToken; null before it or when that failed.
     */
    public String getToken() {
        return token;
    }

    /**
     * Fetches the current user's id token and keeps it. Blocks on Tasks.await, so it must run off
     * the main thread; RestDataFetcher calls it from its fetch thread. Signed out, or on failure,
     * the kept token becomes null.
     */
    public void refreshToken() {
        // Starting from null means every path that gets no token overwrites the previous value
        // with null, whether the user is signed out or the fetch failed.
        String newToken = null;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            try {
                // getIdToken(false) reuses a still-valid cached token instead of forcing a
                // refresh. await throws when the task fails, which lands in the catch.
                newToken = Tasks.await(user.getIdToken(false)).getToken();
            } catch (Throwable error) {
                AppLog.logMessage("AuthManager refreshToken error " + error.getMessage());
            }
        }
        token = newToken;
    }
}
