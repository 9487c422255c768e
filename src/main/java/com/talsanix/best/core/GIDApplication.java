/*
 * Android application entry for a Flutter app. It publishes itself in a static field, may warm a
 * cache in the background, and routes app-open ad calls to one shared AppOpenManager. Every
 * instance method and createBridge depend on onCreate having run first, because they read fields
 * that onCreate assigns.
 */
package com.talsanix.best.core;

import com.talsanix.best.auth.AuthManager;
import com.talsanix.best.cache.CacheManager;
import com.talsanix.best.core.common.PrefsWrapper;
import com.talsanix.best.plugins.ads.AppOpenManager;
import com.google.firebase.FirebaseApp;

import io.flutter.app.FlutterApplication;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class GIDApplication extends FlutterApplication {

    private static AppOpenManager appOpenManager;

    public static volatile GIDApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The cache warm-up starts only when a Firebase app is already registered and the user is
        // logged in. It runs on a new thread so onCreate does not wait for it.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            if (AuthManager.getInstance().isLoggedIn())
                new Thread(() -> warmUp()).start();
        }
        appOpenManager = new AppOpenManager(this);
    }

    private static void warmUp() {
        CacheManager.getInstance()
                .initCache();
    }

    public boolean isAppOpenAvailable() {
        return appOpenManager.isAdAvailable();
    }

    public void showAppOpenAdIfAvailable(MethodChannel.Result result, BasicMessageChannel<Object> channel) {
        appOpenManager.showAd(result, channel);


    }

    public void sendEvent(String event, Map<String, Object> params, Integer count) {
        appOpenManager.loadAd(event, params, count);
    }

    /*
    Bridge
     */

    public static PrefsWrapper createBridge(String name) {
        return new PrefsWrapper(instance, name);
    }

}
