/*
 * Handles the sync broadcast. It makes sure the default FirebaseApp exists in this process, then
 * starts a LocalSyncDataThread to do the sync off the onReceive call. If Firebase cannot be
 * initialized, no sync runs at all.
 */
package com.talsanix.best.plugins.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsanix.best.core.logging.AppLog;
import com.google.firebase.FirebaseApp;

public class LocalSyncDataReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logMessage("LocalSyncDataReceiver onReceive action " + intent.getAction() + " run in thread " + Thread.currentThread());
        // The timeOfDay extra is only logged, and it shows 0 when the extra is absent; it is not
        // passed to the sync thread.
        AppLog.logMessage("LocalSyncDataReceiver onReceive extras " + intent.getIntExtra("timeOfDay", 0));
        FirebaseApp firebaseApp = null;
        // Firebase may not be ready in a fresh process, so a failed lookup falls through to
        // FirebaseApp.initializeApp below.
        try{
            //may not be initialized yet
            firebaseApp = FirebaseApp.getInstance();
        } catch (Throwable e){
            AppLog.logMessage("LocalSyncDataReceiver FirebaseApp.getInstance error " + e.getMessage());
        }

        // An initializeApp failure returns early, so the sync thread only starts once a
        // FirebaseApp exists.
        if(firebaseApp == null) {
            try {
                FirebaseApp.initializeApp(context);
            } catch (Throwable e) {
                AppLog.logMessage("LocalSyncDataReceiver FirebaseApp.initializeApp error " + e.getMessage());
                return;
            }
        }

        try
        {
            // The thread receives only the context; any Throwable from creating or starting it is
            // printed and logged, so onReceive never throws.
            LocalSyncDataThread thread = new LocalSyncDataThread(context);
            thread.start();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            AppLog.logMessage("LocalSyncDataReceiver create thread syncData error : "+e.getMessage());
        }

    }
}
