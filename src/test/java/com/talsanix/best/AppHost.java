/*
 * Gathers the host-side steps that the tests and the start example need: starting content
 * providers, signing in, launching MainActivity, calling Flutter channels and waiting on the main
 * looper. Channel replies arrive asynchronously, so call and idleUntil keep idling Robolectric's
 * main looper until a condition holds or a time limit passes. reset undoes what a run leaves in
 * static state, partly through reflection on private fields. It has to run after every run that
 * starts the app.
 */
package com.talsanix.best;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.InitializationProvider;

import com.flutter.MainActivity;
import com.talsanix.best.appwidget.TodoAppWidgetProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseServer;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.provider.FirebaseInitProvider;

import io.flutter.plugin.common.BinaryMessenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests and the start example: what Android and the Dart side would do around the app.
 */
public final class AppHost {
    /**
     * These channel names must match the names the plug-ins register on the engine.
     */
    public static final String CACHE = "plugins.flutter.io/todo_cache_manager_plugin";
    public static final String TODO = "plugins.flutter.io/todo_plugin";
    public static final String AUTH = "plugins.flutter.io/todo_auth_manager_plugin";
    public static final String DATABASE_URL = "https://localhost:9443";

    private AppHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the providers that Android starts before the app: Firebase's and androidx.startup's. */
    public static void startProviders() {
        // setupContentProvider creates each provider and runs its onCreate, as Android does before
        // Application.onCreate.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.talsanix.best.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.talsanix.best.androidx-startup");
    }

    /** Signs a user in through the sign-in stand-in; returns the uid. */
    public static String signIn(String email) throws Exception {
        // getResult is read without waiting and throws if the task is not yet complete, so this
        // needs sign-in to finish synchronously.
        return FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1").getResult().getUser().getUid();
    }

    public static MainActivity startMain() {
        // setup drives the activity through create, start, post-create, resume and visible. So
        // configureFlutterEngine and plug-in registration have already run when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls a method on a channel as Dart would and waits for the reply, running the main looper meanwhile. */
    public static BinaryMessenger.Reply call(MainActivity activity, String channel, String method, Object arguments) {
        BinaryMessenger.Reply reply = activity.getFlutterEngine().getDartExecutor().callMethod(channel, method, arguments);
        // Twenty seconds is the upper bound; a reply that never arrives fails with an
        // AssertionError instead of hanging.
        idleUntil(reply::isDone, 20_000);
        return reply;
    }

    /** The reply's value; fails when the call did not succeed. */
    public static Object value(MainActivity activity, String channel, String method, Object arguments) {
        BinaryMessenger.Reply reply = call(activity, channel, method, arguments);
        // The reply itself is appended to the failure message for diagnosis.
        if (!reply.isSuccess()) throw new AssertionError(method + ": " + reply);
        return reply.value();
    }

    /** Runs the main looper until the condition holds, failing after timeoutMillis. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        // Wall-clock deadline. The condition is checked after every idle, so a condition that is
        // already true returns after a single pass.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Each pass runs everything queued on the main looper, then sleeps 10 ms so background
            // threads can post more work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked only after the condition, so a condition met on the final
            // pass still succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Drops what outlives a test in this JVM: the app's and the stand-ins' singletons and servers. */
    public static void reset() throws Exception {
        // Reads the scheduler's private instance and thread through reflection; either can be null
        // when no widget update was scheduled.
        Object scheduler = field(Class.forName("com.talsanix.best.appwidget.WidgetUpdateScheduler"), "instance").get(null);
        Thread pending = scheduler == null ? null : (Thread) field(scheduler.getClass(), "thread").get(scheduler);
        if (pending != null) pending.join();  // a pending widget update must not reach the next test
        // Sign-out goes through the FirebaseAuth instance still held, before the loop below nulls
        // its static field.
        FirebaseAuth.getInstance().signOut();
        DatabaseServer.resetAll();
        FirebaseApp.clearInstancesForTest();
        // Both CacheManager load flags go back to false so that the next app start loads again.
        // loading is private, so it is set by reflection, while loaded is assigned directly.
        com.talsanix.best.cache.CacheManager.loaded = false;
        field(com.talsanix.best.cache.CacheManager.class, "loading").set(null, false);
        ((Map<?, ?>) field(JobIntentService.class, "sClassWorkEnqueuer").get(null)).clear();  // holds this test's JobScheduler
        ((Map<?, ?>) field(TodoAppWidgetProvider.class, "widgetStates").get(null)).clear();
        // Cleared along with the widget states so that no views built in this test remain for the
        // next.
        field(TodoAppWidgetProvider.class, "sharedViews").set(null, null);
        field(LocalBroadcastManager.class, "mInstance").set(null, null);  // holds this test's application
        // Static per-widget maps, emptied so that widget ids from this test carry no selected or
        // completed items into the next.
        com.talsanix.best.appwidget.list.ItemListRemoteViewsFactory.selectedItemsByWidget.clear();
        com.talsanix.best.appwidget.list.ItemListRemoteViewsFactory.completedItemsByWidget.clear();
        // Each listed class keeps its singleton in a static field of its own type. Nulling that
        // field makes the next getInstance build a fresh one.
        for (Class<?> type : new Class<?>[]{FirebaseAuth.class, FirebaseFirestore.class, FirebaseRemoteConfig.class,
                com.talsanix.best.auth.AuthManager.class, com.talsanix.best.auth.UserSession.class,
                com.talsanix.best.cache.CacheManager.class, com.talsanix.best.cache.FirebaseDatabaseHolder.class,
                com.talsanix.best.cache.TaskStore.class, com.talsanix.best.cache.ProjectCache.class,
                com.talsanix.best.cache.LabelCache.class, com.talsanix.best.cache.FilterStore.class,
                com.talsanix.best.cache.FilterCache.class, com.talsanix.best.cache.UserDataCache.class,
                com.talsanix.best.cache.SettingsCache.class, com.talsanix.best.cache.TaskRepeatCache.class,
                com.talsanix.best.cache.ActivityLogManager.class, Class.forName("com.talsanix.best.appwidget.WidgetUpdateScheduler")}) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields whose type is exactly the declaring class are cleared; other
                // statics are left as they are.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** A declared field of type, made accessible. */
    public static Field field(Class<?> type, String name) throws Exception {
        // getDeclaredField finds fields of that class only, not inherited ones, and throws
        // NoSuchFieldException when the name is absent.
        Field field = type.getDeclaredField(name);
        // Needed for private fields, which get and set would otherwise refuse with
        // IllegalAccessException.
        field.setAccessible(true);
        return field;
    }
}
