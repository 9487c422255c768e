/*
 * Tests the cache method channel that MainActivity exposes as AppHost.CACHE, calling its methods
 * by name through AppHost.value and checking the replies, the cached lists and the database
 * server. signInWith writes the seed nodes under the user's paths before the activity starts, and
 * load adds the loadCache call, which must answer true. Load methods read from the database, while
 * get methods answer from what is cached, as the server-down case shows. Writes reach the server
 * only after setEnableSyncData true. Helpers turn list replies of maps into id lists or sets, and
 * the fields set in signInWith are shared by the helpers of one test.
 */
package com.talsanix.best.plugins;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.flutter.MainActivity;
import com.google.firebase.database.DatabaseServer;
import com.google.firebase.firestore.FirebaseFirestore;
import com.talsanix.best.AppHost;

import com.sun.net.httpserver.HttpServer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The cache channel's jobs on projects, labels, filters, categories, settings, user data, logs, repeats, sync. */
@RunWith(RobolectricTestRunner.class)
public class CacheDataChannelTest {
    /**
     * The six built-in filter ids, "0" to "5", that every filter list carries besides the user's
     * own.
     */
    private static final Set<String> FILTERS = set("0", "1", "2", "3", "4", "5");

    private MainActivity activity;
    private String uid;
    private DatabaseServer server;

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /** Signs in and writes the user's nodes on the server (pairs of node name, children). */
    private void signInWith(Object... nodes) throws Exception {
        AppHost.startProviders();
        uid = AppHost.signIn("ann@example.com");
        server = DatabaseServer.forUrl(AppHost.DATABASE_URL);
        // Each node name is joined with the uid, so "user_tasks" is written at user_tasks/<uid>.
        // Nodes come in name and value pairs, so an odd count throws.
        for (int i = 0; i < nodes.length; i += 2) server.setValue(nodes[i] + "/" + uid, nodes[i + 1]);
        // The activity starts only after the data is on the server, so its first load can see it.
        activity = AppHost.startMain();
    }

    /** signInWith, then loadCache as Dart does first. */
    private void load(Object... nodes) throws Exception {
        signInWith(nodes);
        // Fails the test at once unless loadCache answers true.
        assertEquals(true, call("loadCache", null));
    }

    private Object call(String method, Object args) {
        return AppHost.value(activity, AppHost.CACHE, method, args);
    }

    private Map<String, Object> node(String name) {
        // Reads the user's node back from the server; the cast assumes a map.
        return (Map<String, Object>) server.getValue(name + "/" + uid);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static ArrayList<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    private static Set<String> plus(Set<String> base, String... items) {
        Set<String> all = new HashSet<>(base);
        all.addAll(Arrays.asList(items));
        return all;
    }

    private static List<Object> ids(Object reply) {
        List<Object> ids = new ArrayList<>();
        // Each reply item must be a map. Its "id" values keep the reply's order, which the
        // ordering assertions depend on.
        for (Object item : (List<?>) reply) ids.add(((Map<?, ?>) item).get("id"));
        return ids;
    }

    private static Set<Object> idSet(Object reply) {
        return new HashSet<>(ids(reply));
    }

    private static Map<?, ?> byId(Object reply, String id) {
        // Returns the first item with the id, or null when there is none.
        for (Object item : (List<?>) reply) if (id.equals(((Map<?, ?>) item).get("id"))) return (Map<?, ?>) item;
        return null;
    }

    /** Projects, labels, filters and two tasks, one in project p0 and one in none. */
    private static final Object[] SEED = {"user_projects", map("p0", map("name", "Home")),
            "user_labels", map("l0", map("name", "Urgent")), "user_filters", map("f0", map("name", "Mine")),
            "user_tasks", map("t0", map("title", "In p0", "project_id", "p0", "is_completed", false),
                    "t9", map("title", "No project", "is_completed", false))};

    @Test
    public void loadsProjectsLabelsFiltersFromTheirOwnNodesWithBuiltIns() throws Exception {
        signInWith(SEED);
        // before initCache there is no database to load from, and each load still answers
        for (String load : List.of("loadTasks", "loadProjects", "loadLabels", "loadFilters")) assertNotNull(load, call(load, null));
        // initCache must answer true before the loads below can find the seeded data.
        assertEquals(true, call("initCache", null));
        // Projects add a built-in "0" next to p0, and labels have no built-ins. Categories are the
        // seven built-ins "0" to "6", where "0" is Inbox.
        assertEquals(set("0", "p0"), idSet(call("loadProjects", null)));
        assertEquals("Home", byId(call("getProjects", null), "p0").get("name"));
        assertEquals(set("l0"), idSet(call("loadLabels", null)));
        assertEquals(set("l0"), idSet(call("getLabels", null)));
        assertEquals(plus(FILTERS, "f0"), idSet(call("loadFilters", null)));
        assertEquals(plus(FILTERS, "f0"), idSet(call("getFilters", null)));
        assertEquals(set("0", "1", "2", "3", "4", "5", "6"), idSet(call("loadCategories", null)));
        assertEquals("Inbox", byId(call("getCategories", null), "0").get("name"));
        assertEquals(set("t0", "t9"), idSet(call("loadTasks", null)));

        // the server out of reach: a failed read keeps what each cache holds
        ((HttpServer) AppHost.field(DatabaseServer.class, "https").get(server)).stop(0);
        Map<String, Object> rest = map("useRestApi", true);
        assertEquals(set("0", "p0"), idSet(call("loadProjects", rest)));
        assertEquals(set("l0"), idSet(call("loadLabels", rest)));
        assertEquals(plus(FILTERS, "f0"), idSet(call("loadFilters", rest)));
        assertEquals(set("t0", "t9"), idSet(call("loadTasks", rest)));
    }

    @Test
    public void addUpdateDeleteActOnTheirOwnNodesAndDeletingAProjectDeletesItsTasks() throws Exception {
        load(SEED);
        call("setEnableSyncData", true);
        // For each kind, method names are built from it: p1, l1 and f1 are added and renamed; p0,
        // l0 and f0 are deleted.
        for (String[] kind : new String[][]{{"Project", "p"}, {"Label", "l"}, {"Filter", "f"}}) {
            assertEquals(true, call("add" + kind[0], map("id", kind[1] + "1", "name", "New")));
            assertEquals(true, call("update" + kind[0] + "s", list(map("id", kind[1] + "1", "name", "Renamed"))));
            assertEquals(true, call("delete" + kind[0] + "s", list(kind[1] + "0")));
        }
        // Only the new entries remain on the server, renamed, and the cached lists agree.
        assertEquals(set("p1"), node("user_projects").keySet());
        assertEquals(set("l1"), node("user_labels").keySet());
        assertEquals(set("f1"), node("user_filters").keySet());
        assertEquals("Renamed", server.getValue("user_labels/" + uid + "/l1/name"));
        assertEquals(set("0", "p1"), idSet(call("getProjects", null)));
        assertEquals("Renamed", byId(call("getProjects", null), "p1").get("name"));
        assertEquals(set("l1"), idSet(call("getLabels", null)));
        assertEquals(plus(FILTERS, "f1"), idSet(call("getFilters", null)));
        // Deleting p0 took its task t0 with it, both in the cache and on the server, while t9 with
        // no project stays.
        assertEquals(set("t9"), idSet(call("getTasks", null)));
        assertEquals(set("t9"), node("user_tasks").keySet());
        // addProject refuses a list where a map is expected and answers false.
        assertEquals(false, call("addProject", list("p2")));
    }

    @Test
    public void userSettingsMergeAPartialUpdate() throws Exception {
        load("user_settings", map("theme", "dark", "lang", "en"));
        assertEquals(map("theme", "dark", "lang", "en"), call("loadUserSettings", null));
        // A partial map merges into the stored settings, so "lang" survives. The server gets the
        // merged map only once sync is turned on.
        assertEquals(true, call("updateUserSettings", map("theme", "light")));
        assertEquals(map("theme", "light", "lang", "en"), call("loadUserSettings", null));
        call("setEnableSyncData", true);
        assertEquals(map("theme", "light", "lang", "en"), node("user_settings"));
    }

    @Test
    public void userDataCountersLoadAndUpdate() throws Exception {
        load("user_data", map("app_opened", 3, "task_created", 5));
        assertEquals(map("app_opened", 3, "task_created", 5), call("loadUserData", null));
        // User data merges the same way; a new key holding a nested map is added beside the
        // counters.
        assertEquals(true, call("updateUserData", map("task_created", 6, "devices_info", map("d1", "pixel"))));
        Map<String, Object> expected = map("app_opened", 3, "task_created", 6, "devices_info", map("d1", "pixel"));
        assertEquals(expected, call("loadUserData", null));
        call("setEnableSyncData", true);
        // Numbers read back from the server come as longs, so the expected map uses 3L and 6L.
        assertEquals(map("app_opened", 3L, "task_created", 6L, "devices_info", map("d1", "pixel")), node("user_data"));
    }

    @Test
    public void activityLogsFilterByTimeProjectAndEventNewestFirst() throws Exception {
        load();
        // Four logs with times 1000, 3000, 2000 and 5000, all with type 0 except a2, and all in p1
        // except a3.
        assertEquals(true, call("addActivityLogs", list(
                map("id", "a1", "task_id", "t1", "type", 0, "project_id", "p1", "time", 1000),
                map("id", "a2", "task_id", "t2", "type", 2, "project_id", "p1", "time", 3000),
                map("id", "a3", "task_id", "t3", "type", 0, "project_id", "p2", "time", 2000),
                map("id", "a4", "task_id", "t4", "type", 0, "project_id", "p1", "time", 5000))));
        assertEquals(set("a1", "a2", "a3", "a4"), idSet(call("getActivityLogs", null)));
        // A load with no arguments returns all four, newest first: 5000, 3000, 2000, 1000.
        assertEquals(list("a4", "a2", "a3", "a1"), ids(call("loadActivityLogs", null)));
        // The range 1500 to 4000 keeps a2 (3000) and a3 (2000).
        assertEquals(list("a2", "a3"), ids(call("loadActivityLogs", map("from_time", 1500, "to_time", 4000))));
        // Project p1 with event 0 keeps a4 and a1, and the next line shows the cached list now
        // holds only what this last load returned.
        assertEquals(list("a4", "a1"), ids(call("loadActivityLogs", map("project_id", "p1", "event_id", 0))));
        assertEquals(list("a4", "a1"), ids(call("getActivityLogs", null)));
        // an entry added again replaces the cached one, matched by its id's text
        assertEquals(true, call("addActivityLogs", list(map("id", new String("a1"), "task_id", "t1", "type", 0, "time", 6000))));
        assertEquals(list("a1", "a4"), ids(call("getActivityLogs", null)));
        // each load's thread ends once its query has answered
        AppHost.idleUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals("com.talsanix.best.database.CacheLoader"))), 5_000);
    }

    @Test
    public void repeatsAddUpdateDeleteByBareId() throws Exception {
        load("user_task_repeats", map("r0", map("type", 1, "start_date", 100)));
        assertEquals(set("r0"), idSet(call("loadRepeats", null)));
        // add and update take the whole repeat map, with its id inside it.
        assertEquals(true, call("addRepeat", map("id", "r1", "type", 2, "start_date", 200)));
        assertEquals(true, call("updateRepeat", map("id", "r1", "type", 3, "start_date", 200)));
        // deleteRepeat takes a bare id string; a map is refused with false and r1 stays.
        assertEquals(true, call("deleteRepeat", "r0"));
        assertEquals(false, call("deleteRepeat", map("id", "r1")));
        Object repeats = call("loadRepeats", null);
        assertEquals(set("r1"), idSet(repeats));
        // The cached value keeps the int 3, while the server stores 3L.
        assertEquals(3, byId(repeats, "r1").get("type"));
        call("setEnableSyncData", true);
        assertEquals(set("r1"), node("user_task_repeats").keySet());
        assertEquals(3L, server.getValue("user_task_repeats/" + uid + "/r1/type"));
    }

    @Test
    public void laterChangesReachDartAsOnDataChanged() throws Exception {
        load();
        call("setEnableSyncData", true);
        // Listening must be on before the server writes below, which add five entries and change
        // one user_data field.
        assertEquals(true, call("listenDataChange", null));
        server.setValue("user_tasks/" + uid + "/t1", map("title", "Task", "project_id", "0", "is_completed", false));
        for (String node : new String[]{"user_projects/%s/p1", "user_labels/%s/l1", "user_filters/%s/f1"}) {
            server.setValue(String.format(node, uid), map("name", "Named"));
        }
        server.setValue("user_task_repeats/" + uid + "/r1", map("type", 1));
        server.setValue("user_data/" + uid + "/app_opened", 4);

        // Calls the channel sends towards Dart are read back from the engine's DartExecutor
        // through receive.
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor();
        Map<Object, Map<?, ?>> byPath = new HashMap<>();
        // Drains every queued onDataChanged call, keeping changes by path so a repeat overwrites,
        // and polls for up to 10 s until six paths have arrived.
        AppHost.idleUntil(() -> {
            MethodCall message;
            while ((message = receive(messenger)) != null) {
                assertEquals("onDataChanged", message.method);
                for (Object change : (List<?>) message.arguments) byPath.put(((Map<?, ?>) change).get("path"), (Map<?, ?>) change);
            }
            return byPath.size() >= 6;
        }, 10_000);
        String[][] expected = {{"user_tasks", "t1", "title", "Task"}, {"user_projects", "p1", "name", "Named"},
                {"user_labels", "l1", "name", "Named"}, {"user_filters", "f1", "name", "Named"},
                {"user_task_repeats", "r1", "type", null}};
        // Each new entry arrives as ADDED with its key copied into value.id; r1's type is not
        // compared.
        for (String[] e : expected) {
            Map<?, ?> change = byPath.get("/" + e[0] + "/" + uid + "/" + e[1]);
            assertEquals(e[0], "ADDED", change.get("type"));
            Map<?, ?> value = (Map<?, ?>) change.get("value");
            assertEquals(e[1], value.get("id"));
            if (e[3] != null) assertEquals(e[3], value.get(e[2]));
        }
        // user_data is reported once at the user's node as UPDATED, holding only the changed
        // field.
        Map<?, ?> userData = byPath.get("/user_data/" + uid);
        assertEquals("UPDATED", userData.get("type"));
        assertEquals(map("app_opened", 4), userData.get("value"));
        // Exactly six paths, so the writes produced no further changes.
        assertEquals(6, byPath.size());
    }

    private static MethodCall receive(BinaryMessenger messenger) {
        try {
            // An InterruptedException becomes an assertion failure, so the polling lambda above
            // can call this without declaring a checked exception.
            return (MethodCall) messenger.receive(AppHost.CACHE, 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void syncDataAnswersTrueOncePendingWritesReachTheServer() throws Exception {
        signInWith();
        // Before initCache, syncData answers false.
        assertEquals(false, call("syncData", null));
        assertEquals(true, call("initCache", null));
        call("addProject", map("id", "p1", "name", "Work"));
        // With sync off, the added project stays off the server.
        assertNull(server.getValue("user_projects/" + uid + "/p1"));
        call("setEnableSyncData", true);
        // With sync on, syncData waits up to the given 5000 ms and answers true once the write is
        // on the server.
        assertEquals(true, call("syncData", map("timeOutInMilliSec", 5000)));
        assertEquals("Work", server.getValue("user_projects/" + uid + "/p1/name"));
    }

    @Test
    public void clearCacheEmptiesTheCachesAndDropsTheStoredDatabaseUrl() throws Exception {
        signInWith(SEED);
        server.setValue("user_settings/" + uid, map("theme", "dark"));
        // The database URL is stored in the user's Firestore document. After loadCache it is found
        // in the "cache_manager" prefs under database_url_<uid>.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(map("database_url", AppHost.DATABASE_URL));
        assertEquals(true, call("loadCache", null));
        assertEquals(map("theme", "dark"), call("loadUserSettings", null));
        call("addActivityLogs", list(map("id", "a1", "type", 0, "time", 1000)));
        SharedPreferences prefs = AppHost.context().getSharedPreferences("cache_manager", Context.MODE_PRIVATE);
        assertEquals(AppHost.DATABASE_URL, prefs.getString("database_url_" + uid, null));
        String[] gets = {"getTasks", "getProjects", "getLabels", "getFilters", "getCategories", "getActivityLogs"};
        // Every list is non-empty before clearing, so the empty lists afterwards show that
        // clearCache emptied them.
        for (String get : gets) assertFalse(get, ((List<?>) call(get, null)).isEmpty());
        assertEquals(true, call("clearCache", null));
        for (String get : gets) assertEquals(get, Collections.emptyList(), call(get, null));
        assertFalse(prefs.contains("database_url_" + uid));
        call("setEnableSyncData", true);
        // After clearCache, syncData answers false even with sync on.
        assertEquals(false, call("syncData", null));

        // A second user signs in on the same activity; initCache answers true, and settings load
        // as null since none are stored.
        AppHost.signIn("bob@example.com");  // a new user, with no settings
        assertEquals(true, call("initCache", null));
        assertNull(call("loadUserSettings", null));
    }
}
