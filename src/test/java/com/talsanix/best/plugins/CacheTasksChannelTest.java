/*
 * Drives the cache method channel under Robolectric as the Dart side would, and checks the
 * answers, the stored preferences and the fake realtime database reached through
 * DatabaseServer.forUrl. Most tests go through start(), which starts providers, signs a user in
 * and then starts MainActivity; the first test keeps its own order so it can call while signed
 * out. Helpers build task maps, collect sorted id sets and read single database fields, so
 * assertions compare stable strings and never depend on list order. tearDown resets AppHost after
 * every test, so no sign-in or data carries over.
 */
package com.talsanix.best.plugins;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.flutter.MainActivity;
import com.google.firebase.database.DatabaseServer;
import com.google.firebase.firestore.FirebaseFirestore;
import com.talsanix.best.AppHost;
import com.talsanix.best.R;
import com.talsanix.best.core.model.SyncCommand;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** The task jobs of the cache channel (J1-J3, J5, J6), played as Dart plays them. */
@RunWith(RobolectricTestRunner.class)
public class CacheTasksChannelTest {
    /**
     * Set per test by start() or inline; uid builds every database path and the prefs key, so it
     * must be assigned before either is used.
     */
    private MainActivity activity;
    private String uid;

    /**
     * Runs even after a failing test, so the next test never starts from this test's sign-in,
     * prefs or server data.
     */
    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void loadCacheAnswersSignedOutAndLoadsStoredActiveTasksSignedIn() throws Exception {
        // Providers and the activity start before any sign-in, so this first loadCache is made
        // signed out and must still answer true.
        AppHost.startProviders();
        activity = AppHost.startMain();
        assertEquals(true, call("loadCache", null));

        // The server gets one active and one completed task after sign-in; the second loadCache
        // fetches them, and getTasks shows only t1 because t2 is stored with is_completed true.
        uid = AppHost.signIn("ann@example.com");
        Map<String, Object> stored = new HashMap<>();
        stored.put("t1", task("t1", "Buy milk", false));
        stored.put("t2", task("t2", "Pay rent", true));
        DatabaseServer.forUrl(AppHost.DATABASE_URL).setValue("user_tasks/" + uid, stored);
        assertEquals(true, call("loadCache", null));
        assertEquals("[t1]", ids(call("getTasks", null)));
    }

    @Test
    public void initCacheTakesTheUrlFromThePrefsBeforeFirestore() throws Exception {
        start();
        // commit writes synchronously, so the entry is in place before initCache runs; with both
        // sources set, the task must land on the prefs URL and not on the Firestore one.
        prefs().edit().putString("database_url_" + uid, "https://localhost:9444").commit();
        FirebaseFirestore.getInstance().collection("users").document(uid).set(Map.of("database_url", "https://localhost:9445"));
        sendTaskOnline();
        assertEquals("Buy milk", field("https://localhost:9444", "user_tasks/" + uid + "/t1", "title"));
    }

    @Test
    public void initCacheTakesTheUrlFromFirestoreAndStoresIt() throws Exception {
        start();
        // With no prefs entry the URL has to come from the Firestore users document, and
        // afterwards it must also be stored under the same prefs key the previous test pre-fills.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(Map.of("database_url", "https://localhost:9445"));
        sendTaskOnline();
        assertEquals("Buy milk", field("https://localhost:9445", "user_tasks/" + uid + "/t1", "title"));
        assertEquals("https://localhost:9445", prefs().getString("database_url_" + uid, null));
    }

    @Test
    public void pendingWritesWaitOfflineThenReachTheDefaultDatabaseWithTheAddLog() throws Exception {
        start();
        assertEquals(true, call("initCache", null));
        // Sync is off after start, so addTask only queues: the flag goes from false to true and
        // the server path stays null until sync is enabled.
        assertEquals(false, call("checkHaveDataNoneBackedUp", null));
        assertEquals(true, call("addTask", args("task", task("t1", "Buy milk", false), "recordLog", true)));
        assertEquals(true, call("checkHaveDataNoneBackedUp", null));
        assertNull(DatabaseServer.forUrl(AppHost.DATABASE_URL).getValue("user_tasks/" + uid));

        assertEquals(true, call("setEnableSyncData", true));
        assertEquals(false, call("checkHaveDataNoneBackedUp", null));
        assertEquals("Buy milk", field(AppHost.DATABASE_URL, "user_tasks/" + uid + "/t1", "title"));
        Map<?, ?> logs = (Map<?, ?>) DatabaseServer.forUrl(AppHost.DATABASE_URL).getValue("task_activity_logs/" + uid);
        Map<?, ?> log = (Map<?, ?>) logs.values().iterator().next();
        // One log is expected, for t1, with type 0; the type is read through Number so the check
        // does not depend on the boxed type that comes back.
        assertEquals(Arrays.asList(1, "t1", 0L), Arrays.asList(logs.size(), log.get("task_id"), ((Number) log.get("type")).longValue()));
    }

    @Test
    public void loadTasksWithRestApiReadsTheServer() throws Exception {
        start();
        sendTaskOnline();
        // Sync is turned off and t2 is written straight to the server, so only a read that goes to
        // the server (useRestApi true) can list t2 next to t1.
        call("setEnableSyncData", false);
        DatabaseServer.forUrl(AppHost.DATABASE_URL).setValue("user_tasks/" + uid + "/t2", task("t2", "Pay rent", false));
        assertEquals("[t1, t2]", ids(call("loadTasks", args("useRestApi", true))));
    }

    @Test
    public void tasksAreAddedUpdatedCompletedUncompletedAndDeleted() throws Exception {
        start();
        assertEquals(true, call("loadCache", null));
        // t3 is the only task outside project p1, so the later project filter on completed tasks
        // can tell it apart.
        HashMap<String, Object> walk = task("t3", "Walk", false);
        walk.put("project_id", "p2");
        // The repeating tasks are added in the same call as the main task, which is why three ids
        // result.
        assertEquals(true, call("addTask", args("task", task("t1", "Buy milk", false),
                "repeatingTasks", new ArrayList<>(List.of(task("t2", "Water plants", false), walk)))));
        assertEquals("[t1, t2, t3]", ids(call("loadTasks", null)));

        assertEquals(true, call("updateTasks", args("tasks", new ArrayList<>(List.of(task("t1", "Buy oat milk", false))))));
        assertEquals("Buy oat milk", find(call("getTasks", null), "t1").get("title"));

        // Completing t1 and t3 must raise the completed-item toast and leave only t2 active; the
        // p1 filter then returns t1 alone, and no filter returns both.
        assertEquals(true, call("completeTasks", args("ids", new ArrayList<>(List.of("t1", "t3")), "showToast", true, "recordLog", true)));
        assertEquals(AppHost.context().getString(R.string.event_type_item_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("[t2]", ids(call("getTasks", null)));
        List<?> completed = (List<?>) call("loadCompletedTasks", args("project_id", "p1"));
        assertEquals("[t1]", ids(completed));
        assertEquals(true, find(completed, "t1").get("is_completed"));
        assertEquals("[t1, t3]", ids(call("loadCompletedTasks", null)));

        assertEquals(true, call("uncompletedTasks", args("ids", new ArrayList<>(List.of("t1", "t3")))));
        assertEquals("[t1, t2, t3]", ids(call("getTasks", null)));
        // With project_id given as an explicit null, the completed list must be empty once both
        // tasks are uncompleted.
        assertEquals("[]", ids(call("loadCompletedTasks", args("project_id", null))));

        assertEquals(true, call("deleteTasks", args("ids", new ArrayList<>(List.of("t2")))));
        assertEquals("[t1, t3]", ids(call("getTasks", null)));
        // Sync is enabled only now, so the server receives the end state in one step: t2 deleted
        // and t1 no longer completed.
        call("setEnableSyncData", true);
        Map<?, ?> server = (Map<?, ?>) DatabaseServer.forUrl(AppHost.DATABASE_URL).getValue("user_tasks/" + uid);
        assertEquals("[t1, t3]", new TreeSet<>(server.keySet()).toString());
        assertEquals(false, ((Map<?, ?>) server.get("t1")).get("is_completed"));
        // a log of its own for each task completed in the one call (most likely in the same millisecond)
        TreeSet<Object> logged = new TreeSet<>();
        for (Object log : ((Map<?, ?>) DatabaseServer.forUrl(AppHost.DATABASE_URL).getValue("task_activity_logs/" + uid)).values()) {
            // Each log's type must equal the COMPLETED_TASK ordinal as a long; collecting task ids
            // in a set then shows one log per task.
            assertEquals((long) SyncCommand.CommandType.COMPLETED_TASK.ordinal(), ((Map<?, ?>) log).get("type"));
            logged.add(((Map<?, ?>) log).get("task_id"));
        }
        assertEquals("[t1, t3]", logged.toString());

        // a clear before the completed tasks arrive: both calls still answer
        BinaryMessenger.Reply completed2 = activity.getFlutterEngine().getDartExecutor().callMethod(AppHost.CACHE, "loadCompletedTasks", null);
        assertEquals(true, call("clearCache", null));
        AppHost.idleUntil(completed2::isDone, 5_000);
        assertTrue(completed2.isSuccess());
    }

    @Test
    public void taskCallsWithArgumentsOfTheWrongTypeAnswerFalse() throws Exception {
        start();
        for (String method : List.of("addTask", "updateTasks", "completeTasks", "uncompletedTasks", "deleteTasks")) {
            // A plain string and a null both stand where a map is expected; the method name is the
            // assertion message, so a failure names the call.
            assertEquals(method, false, call(method, "t1"));
            assertEquals(method, false, call(method, null));
        }
    }

    /**
     * Signing in before the activity starts means the channel sees a user from its first call.
     */
    private void start() throws Exception {
        AppHost.startProviders();
        uid = AppHost.signIn("ann@example.com");
        activity = AppHost.startMain();
    }

    private Object call(String method, Object arguments) {
        return AppHost.value(activity, AppHost.CACHE, method, arguments);
    }

    /** initCache, addTask t1, then online. */
    private void sendTaskOnline() {
        // addTask is sent while sync is still off, so the write reaches a server only when
        // setEnableSyncData drains it, and that server is the one the URL tests inspect.
        assertEquals(true, call("initCache", null));
        assertEquals(true, call("addTask", args("task", task("t1", "Buy milk", false))));
        assertEquals(true, call("setEnableSyncData", true));
    }

    private static SharedPreferences prefs() {
        // The name must match the file the channel uses, or the URL tests would read and write
        // entries the channel never sees.
        return AppHost.context().getSharedPreferences("cache_manager", Context.MODE_PRIVATE);
    }

    private static Object field(String url, String path, String name) {
        Map<?, ?> node = (Map<?, ?>) DatabaseServer.forUrl(url).getValue(path);
        // A missing node gives null instead of a NullPointerException, so an absent write fails as
        // a plain value mismatch.
        return node == null ? null : node.get(name);
    }

    private static HashMap<String, Object> task(String id, String title, boolean completed) {
        // Every task is in project p1; is_completed decides whether getTasks or loadCompletedTasks
        // lists it.
        return args("id", id, "title", title, "project_id", "p1", "is_completed", completed);
    }

    private static HashMap<String, Object> args(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        // Keys and values alternate, so args("a", 1, "b", 2) gives {a=1, b=2}; a repeated key
        // keeps the later value, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String ids(Object tasks) {
        // A TreeSet sorts ids and merges duplicates, so "[t1, t2]" results in any order; a task
        // without an id makes add throw.
        TreeSet<Object> ids = new TreeSet<>();
        for (Object task : (List<?>) tasks) ids.add(((Map<?, ?>) task).get("id"));
        return ids.toString();
    }

    private static Map<?, ?> find(Object tasks, String id) {
        // Returns the first task whose id matches, or null when none does.
        for (Object task : (List<?>) tasks) if (id.equals(((Map<?, ?>) task).get("id"))) return (Map<?, ?>) task;
        return null;
    }
}
