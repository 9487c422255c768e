/*
 * Walks the app through a short first session and prints each reply instead of asserting. It signs
 * in, starts MainActivity and loads the cache. It then adds one task and reads back tasks,
 * projects, categories, the activity log, the initial intent and the id token. The closing reset
 * leaves the JVM as a test would.
 */
package com.talsanix.best;

import com.flutter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The README's start: runs the app under Robolectric (GIDApplication, then MainActivity on the
 * stand-in Flutter engine) and plays the Dart side for a few channel calls, printing the replies.
 * Not a test: `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost.startProviders();
        System.out.println("signed in as " + AppHost.signIn("ann@example.com"));
        MainActivity activity = AppHost.startMain();

        print(activity, AppHost.CACHE, "loadCache", null);
        Map<String, Object> task = new HashMap<>();
        task.put("id", "t1");
        task.put("title", "Buy milk");
        task.put("category_id", "0");
        task.put("label_ids", new ArrayList<>(Arrays.asList("home")));
        Map<String, Object> addTask = new HashMap<>();
        // The task map goes under the task key, with recordLog set to true, as the argument map
        // for addTask.
        addTask.put("task", task);
        addTask.put("recordLog", true);
        print(activity, AppHost.CACHE, "addTask", addTask);
        // Each call waits for its reply before returning, so loadTasks runs only after addTask has
        // answered.
        print(activity, AppHost.CACHE, "loadTasks", null);
        print(activity, AppHost.CACHE, "getProjects", null);
        print(activity, AppHost.CACHE, "getCategories", null);
        print(activity, AppHost.CACHE, "getActivityLogs", null);
        print(activity, AppHost.TODO, "getInitialIntent", null);
        print(activity, AppHost.AUTH, "getIdToken", null);
        // Reached only when every call above returned; a timed-out call throws first and skips it.
        AppHost.reset();
    }

    private static void print(MainActivity activity, String channel, String method, Object arguments) {
        // Prints the Reply object's text as is, whether the call succeeded or failed.
        System.out.println(method + " -> " + AppHost.call(activity, channel, method, arguments));
    }
}
