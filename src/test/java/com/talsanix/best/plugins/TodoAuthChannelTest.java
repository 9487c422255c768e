/*
 * Sends calls on the auth channel of a MainActivity and checks each Reply by its value, its error
 * code or its success flag against the FirebaseAuth state the test has set up. Each test gets its
 * own activity from the field initializer, and tearDown resets AppHost after every test.
 */
package com.talsanix.best.plugins;

import static org.junit.Assert.*;

import android.net.Uri;

import com.flutter.MainActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.talsanix.best.AppHost;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TodoAuthChannelTest {
    /**
     * JUnit creates a new instance for each test method, so this initializer starts a fresh
     * activity for every test.
     */
    private final MainActivity activity = AppHost.startMain();

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    private BinaryMessenger.Reply call(String method, Object arguments) {
        return AppHost.call(activity, AppHost.AUTH, method, arguments);
    }

    @Test
    public void resetPasswordAnswersTrueForAnAddressAndAnErrorForNone() {
        assertEquals(true, call("resetPassword", Collections.singletonMap("email", "ann@example.com")).value());
        // An empty address must come back as an error with code "-1", not as a false value.
        assertEquals("-1", call("resetPassword", Collections.singletonMap("email", "")).errorCode());
    }

    @Test
    public void getIdTokenAnswersTheSignedInUser() throws Exception {
        // Signed out, the answer is an empty map rather than null or an error.
        assertEquals(Collections.emptyMap(), call("getIdToken", null).value());
        String uid = AppHost.signIn("ann@example.com");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Map<?, ?> answer = (Map<?, ?>) call("getIdToken", null).value();
        assertEquals(uid, answer.get("uid"));
        assertEquals("ann@example.com", answer.get("email"));
        // The token must match the one the current user's own getIdToken(false) produces.
        assertEquals(user.getIdToken(false).getResult().getToken(), answer.get("idToken"));
    }

    @Test
    public void removePhotoUrlClearsThePhoto() throws Exception {
        AppHost.signIn("ann@example.com");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // After a photo is set, removePhotoURL must succeed with a null value and leave the same
        // user object with no photo URL.
        user.updateProfile(new UserProfileChangeRequest.Builder().setPhotoUri(Uri.parse("https://example.com/a.png")).build());
        BinaryMessenger.Reply reply = call("removePhotoURL", null);
        assertTrue(reply.isSuccess());
        assertNull(reply.value());
        assertNull(user.getPhotoUrl());
    }
}
