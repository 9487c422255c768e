/*
 * Runs MainActivity under Robolectric with the app's Firebase setup and drives its Flutter
 * channels as the Dart side would. The first test goes from provider start and sign-in, through
 * the application's start, to channel calls and back handling. The second builds the activity
 * twice from one intent and checks that the window background follows the background-mode extra.
 * tearDown clears shared state after each test.
 */
package com.flutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;
import com.talsanix.best.AppHost;
import com.talsanix.best.cache.FirebaseDatabaseHolder;
import com.talsanix.best.appwidget.util.AppIntents;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() throws Exception {
        // Without this reset, singletons and the signed-in user would carry over to the next test
        // in the same JVM.
        AppHost.reset();
    }

    @Test
    public void warmsUpRegistersChannelsAndHoldsBackWhilePrevented() throws Exception {
        // Android starts the providers before the app; with a user signed in, the app's start makes that user's
        // database holder, its URL from the user's Firestore document
        AppHost.startProviders();
        String uid = AppHost.signIn("ann@example.com");
        // Written before onCreate so that the application's start finds the URL when it builds the
        // holder.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(Map.of("database_url", "https://localhost:9445"));
        ((Application) AppHost.context()).onCreate();
        // The holder appears asynchronously; waiting here keeps the following assert from racing
        // it.
        AppHost.idleUntil(() -> FirebaseDatabaseHolder.getInstance() != null, 10_000);
        // Confirms the URL was also kept in the cache_manager preferences under a per-user key,
        // database_url_ followed by the uid.
        assertEquals("https://localhost:9445", AppHost.context().getSharedPreferences("cache_manager", 0).getString("database_url_" + uid, null));

        MainActivity activity = AppHost.startMain();
        // One call per channel shows that each plug-in was registered on the engine. Only success
        // is checked, not the payload.
        assertTrue(AppHost.call(activity, AppHost.CACHE, "getCategories", null).isSuccess());
        assertTrue(AppHost.call(activity, AppHost.AUTH, "getIdToken", null).isSuccess());
        assertTrue(AppHost.value(activity, AppHost.TODO, "getInitialIntent", null) instanceof Map);

        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        // Idling the main looper lets the plug-in handle the call before back is pressed.
        messenger.callMethod(AppHost.TODO, "addPreventBack", null);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("onBackPressed", ((Map<?, ?>) messenger.receive(AppHost.TODO, 0)).get("type"));

        messenger.callMethod(AppHost.TODO, "removePreventBack", null);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        // Once prevention is removed, back reaches FlutterActivity's default handling and finishes
        // the activity, and nothing reaches the channel.
        assertTrue(activity.isFinishing());
        assertNull(messenger.receive(AppHost.TODO, 0));
    }

    @Test
    public void backgroundModeExtraPicksTransparentBackground() {
        Intent intent = new Intent(AppHost.context(), MainActivity.class);
        // The same intent object is reused and switched from transparent to opaque between the two
        // builds.
        AppIntents.setTransparentBackground(intent);
        assertTrue(isTransparent(Robolectric.buildActivity(MainActivity.class, intent).setup().get()));
        AppIntents.setOpaqueBackground(intent);
        assertFalse(isTransparent(Robolectric.buildActivity(MainActivity.class, intent).setup().get()));
    }

    private static boolean isTransparent(MainActivity activity) {
        Drawable background = shadowOf(activity.getWindow()).getBackgroundDrawable();
        // Transparent mode is detected as a transparent ColorDrawable window background; any other
        // background counts as opaque.
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == Color.TRANSPARENT;
    }
}
