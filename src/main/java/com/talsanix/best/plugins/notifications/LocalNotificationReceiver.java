/*
 * Handles the local notification broadcast. It first makes sure the default FirebaseApp exists in
 * this process, then hands the work to a LocalNotificationThread, so onReceive returns without
 * doing that work itself.
 */
package com.talsanix.best.plugins.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsanix.best.core.logging.AppLog;
import com.google.firebase.FirebaseApp;

public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logMessage("LocalNotificationReceiver onReceive action " + intent.getAction() + " run in thread " + Thread.currentThread());
        // The timeOfDay extra is only logged here, and it shows 0 when the extra is absent; the
        // thread receives only the context.
        AppLog.logMessage("LocalNotificationReceiver onReceive extras " + intent.getIntExtra("timeOfDay", 0));
        FirebaseApp firebaseApp = null;
        try{
            //may not be initialized yet
            firebaseApp = FirebaseApp.getInstance();
        } catch (Throwable e){
            AppLog.logMessage("LocalNotificationReceiver FirebaseApp.getInstance error " + e.getMessage());
        }

        // A failed getInstance leaves firebaseApp null. If initializeApp also throws, the receiver
        // returns without starting the thread.
        if(firebaseApp == null) {
            try {
                FirebaseApp.initializeApp(context);
            } catch (Throwable e) {
                AppLog.logMessage("LocalNotificationReceiver FirebaseApp.initializeApp error " + e.getMessage());
                return;
            }
        }

        try
        {
            // Catching Throwable means a failure to create or start the thread is logged, and the
            // receiver does not crash.
            LocalNotificationThread thread = new LocalNotificationThread(context);
            thread.start();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            AppLog.logMessage("LocalNotificationThread create error : "+e.getMessage());
        }

    }
}
