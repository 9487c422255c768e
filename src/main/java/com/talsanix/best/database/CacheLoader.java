/*
 * Runs one Firebase query on its own background thread and turns it into a Task. The task finishes
 * with the query's map, or with null on failure, cancellation or timeout. start spawns the thread,
 * and load arms both the timeout and the query on that thread's looper. complete then settles the
 * task once under a lock and quits the looper so the thread can end.
 */
package com.talsanix.best.database;

import android.os.Handler;
import android.os.Looper;

import com.talsanix.best.cache.FirebaseHelper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DatabaseReference;

import java.util.Map;

public class CacheLoader {

    private final TaskCompletionSource<Map<String, Object>> result = new TaskCompletionSource<>();
    private final Object lock = new Object();
    private DatabaseReference reference;
    private Map<String, Object> query;
    private boolean useRest;
    private long timeoutMillis;
    private boolean finished;
    private volatile Looper looper;

    public CacheLoader(DatabaseReference ref, Map<String, Object> query, boolean useRest, long timeoutMillis) {
        this.reference = ref;
        this.query = query;
        this.useRest = useRest;
        this.timeoutMillis = timeoutMillis;
        this.finished = false;
    }

    /**
     * Returns at once; the caller sees the outcome only through the returned task, which is always
     * completed with a result, never with an exception.
     */
    public Task<Map<String, Object>> start() {
        new Thread(() -> run()).start();
        return result.getTask();
    }

    private void run() {
        load();
    }

    private void load() {
        // The timeout handler needs a looper on this background thread
        boolean prepareLooper = Looper.myLooper() == null;
        if (prepareLooper) Looper.prepare();
        looper = Looper.myLooper();
        // The timeout is posted before the query starts, so the whole query counts against it;
        // with timeoutMillis of 5000 and no answer by then, the task resolves to null.
        new Handler().postDelayed(() -> onTimeout(), timeoutMillis);
        FirebaseHelper.queryValues(reference, query, useRest)
                .addOnCompleteListener(task -> onTaskComplete(task))
                .addOnCanceledListener(() -> onFailure());
        // Blocks here dispatching messages, which is what lets the posted timeout run, until
        // complete quits the looper.
        if (prepareLooper) Looper.loop();
    }

    private void onTimeout() {
        complete(null);
    }

    private void onTaskComplete(Task<Map<String, Object>> task) {
        if (task.isSuccessful()) {
            complete(task.getResult());
        } else {
            complete(null);
        }
    }

    private void onFailure() {
        complete(null);
    }

    // Only the first of result, failure or timeout completes the task
    private void complete(Map<String, Object> map) {
        synchronized (lock) {
            if (this.finished)
                return;
            this.finished = true;
            result.setResult(map);
            // Quitting lets Looper.loop in load return so the background thread ends; quitSafely
            // also drops the pending timeout message when the query answered first.
            if (looper != null) looper.quitSafely();
        }
    }
}
