/*
 * Handles the reminder broadcast for one task. It reads the taskId and time extras, makes sure the
 * default FirebaseApp exists, then starts a LocalReminderThread with those values so the work runs
 * off the onReceive call.
 */
package com.talsanix.best.plugins.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsanix.best.core.logging.AppLog;
import com.google.firebase.FirebaseApp;

public class LocalReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String taskId = intent.getStringExtra("taskId");
        // time is 0 when the extra is missing, and it is passed to the thread unchanged.
        long time = intent.getLongExtra("time", 0);
        AppLog.logMessage("LocalReminderReceiver onReceive action " + intent.getAction() + " run in thread " + Thread.currentThread());
        AppLog.logMessage("LocalReminderReceiver onReceive extras " + taskId);

        // With no taskId the broadcast is ignored before Firebase is touched or a thread is
        // created.
        if(taskId == null){
            return;
        }

        FirebaseApp firebaseApp = null;
        try{
            //may not be initialized yet
            firebaseApp = FirebaseApp.getInstance();
        } catch (Throwable e){
            AppLog.logMessage("LocalReminderReceiver FirebaseApp.getInstance error " + e.getMessage());
        }

        // If Firebase cannot be initialized either, the reminder is dropped and no thread is
        // started.
        if(firebaseApp == null) {
            try {
                FirebaseApp.initializeApp(context);
            } catch (Throwable e) {
                AppLog.logMessage("LocalReminderReceiver FirebaseApp.initializeApp error " + e.getMessage());
                return;
            }
        }

        try
        {
            // Throwable is caught so that a failure to create or start the thread is only logged.
            LocalReminderThread thread = new LocalReminderThread(context, taskId, time);
            thread.start();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            AppLog.logMessage("LocalReminderReceiver create error : "+e.getMessage());
        }

    }
}
