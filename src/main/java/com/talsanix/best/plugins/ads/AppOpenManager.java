/*
 * Keeps one AdMob app-open ad loaded and shows it on the activity that is in the foreground,
 * reporting results back over Flutter channels. The constructor registers this object for activity
 * callbacks and the process lifecycle, then starts MobileAds. loadAd stores the unit id, targeting
 * map and retry delay in fields. It builds a request with buildAdRequest and the read helpers, and
 * after a failed load it posts a retry on the main-thread handler. showAd uses the held ad and the
 * tracked currentActivity; when the ad is dismissed it clears it and calls loadAd again with the
 * stored settings, so one loadAd call starts a chain of reloads.
 */
package com.talsanix.best.plugins.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.LifecycleObserver;

import com.talsanix.best.core.GIDApplication;
import com.talsanix.best.core.logging.AppLog;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppOpenManager implements
        Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private Handler handler;
    /**
     * Epoch milliseconds when the current ad finished loading; isLoadedWithin measures the ad's
     * age from this value.
     */
    private long adLoadTime = 0;
    private AppOpenAd appOpenAd = null;
    private final GIDApplication application;
    private Activity currentActivity;
    private String adUnitId;
    /**
     * Seconds to wait before retrying a failed load; null falls back to the 15 second default in
     * onAdFailedToLoad.
     */
    private Integer retryDelaySeconds;
    private Map<String, Object> targetingInfo;
    /**
     * Static, so every instance shares it; onAdShowedFullScreenContent sets it, dismissal clears
     * it, and showAd refuses to show while it is true.
     */
    private static boolean isShowingAd = false;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * Static guard that keeps a second load from starting while one is pending; both load
     * callbacks clear it.
     */
    private static boolean isLoading = false;

    public AppOpenManager(GIDApplication application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        this.handler = new Handler(Looper.getMainLooper());
        adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        targetingInfo = null;

        // Resets the shared flag so this instance can start a load even if an earlier instance
        // left it set.
        isLoading = false;

        // The initialization callback does nothing, so loads do not wait for it.
        MobileAds.initialize(application, initializationStatus -> onMobileAdsInitialized(initializationStatus));
    }

    private static void onMobileAdsInitialized(InitializationStatus initializationStatus){
    }

    /**
     * Returns at once when a fresh ad is held or a load is pending. Otherwise it saves its
     * arguments in fields, and showAd and the dismissal callback reuse them for later reloads.
     */
    public void loadAd(String adUnitId, Map<String, Object> targetingInfo, Integer retryDelaySeconds){
        if(isAdAvailable()){
            return;
        }

        if(isLoading){
            return;
        }

        isLoading = true;
        // Drops any held ad, which at this point can only be one older than four hours, because
        // isAdAvailable returned false.
        appOpenAd = null;
        this.adUnitId = adUnitId;
        this.targetingInfo = targetingInfo;
        this.retryDelaySeconds = retryDelaySeconds;

        this.loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                setLoadedAd(ad);
            }

            public void setLoadedAd(AppOpenAd ad){
                isLoading = false;
                appOpenAd = ad;
                // Sets the start point for the four-hour freshness check in isAdAvailable.
                adLoadTime = new Date().getTime();
                AppLog.logMessage("app open ad loaded");
            }


            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                isLoading = false;
                AppLog.logMessage("app open ad load failed " + loadAdError);
                // Example: retryDelaySeconds 5 gives 5000 ms.
                int retryDelay = retryDelaySeconds != null ? retryDelaySeconds*1000 : 15000; //15 seconds by default
                // Posting to the main-looper handler makes the retry run on the main thread after
                // the delay.
                handler.postDelayed(()->{ retryLoad(adUnitId, targetingInfo, retryDelaySeconds); }, retryDelay);
            }

            private void retryLoad(String adUnitId, Map<String, Object> targetingInfo, Integer retryDelaySeconds){
                // Skips the retry while no activity is tracked; a later showAd call then starts a
                // load itself.
                if(handler == null || application == null || currentActivity == null
                || AppOpenManager.this.loadCallback == null){
                    return;
                }
                // loadAd checks isAdAvailable and isLoading again, so a retry that races a
                // successful load does nothing.
                loadAd(adUnitId, targetingInfo, retryDelaySeconds);
            }
        };

        AdRequest request = buildAdRequest();
        AppOpenAd.load(application, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, this.loadCallback);
    }

    /**
     * When an ad is on screen or no fresh ad is held, it reports false and starts a load.
     * Otherwise result gets true after the user dismisses the ad, or false if the ad fails to
     * show. eventSink receives onAdShowed and onAdDismissed events as maps with type and phase
     * keys.
     */
    public void showAd(final io.flutter.plugin.common.MethodChannel.Result result, final io.flutter.plugin.common.BasicMessageChannel<Object> eventSink) {

        if (isShowingAd || !isAdAvailable()) {
            AppLog.logMessage("Can not show ad.");
            if(result != null){
                result.success(false);
            }
            loadAd(adUnitId, targetingInfo, retryDelaySeconds);
            return;
        }

        AppLog.logMessage("Will show ad.");

        FullScreenContentCallback fullScreenCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Clearing the ad first makes isAdAvailable false, so the loadAd call
                        // below does not return early.
                        appOpenAd = null;
                        isShowingAd = false;

                        AppLog.logMessage("onAdDismissedFullScreenContent "+ eventSink);

                        if(result != null){
                            result.success(true);
                        }
                        if(eventSink != null){
                            Map<String, Object> event = new HashMap<>();
                            event.put("type", "appOpenAd");
                            event.put("phase", "onAdDismissed");
                            eventSink.send(event);
                        }
                        loadAd(adUnitId, targetingInfo, retryDelaySeconds);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        AppLog.logMessage("onAdFailedToShowFullScreenContent "+ adError + " , "+ eventSink);
                        // appOpenAd is left in place here, so a later showAd call can try the same
                        // ad again.
                        if(result != null){
                            result.success(false);
                        }
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        isShowingAd = true;
                        if(eventSink != null){
                            Map<String, Object> event = new HashMap<>();
                            event.put("type", "appOpenAd");
                            event.put("phase", "onAdShowed");
                            eventSink.send(event);
                        }
                    }
                };
        //show
        appOpenAd.setFullScreenContentCallback(fullScreenCallback);
        // currentActivity is the activity that last started or resumed; it is null once that
        // activity has stopped.
        appOpenAd.show(currentActivity);
    }

    /**
     * With no targeting map it returns a plain request. Otherwise it adds keywords, contentUrl and
     * requestAgent. When nonPersonalizedAds is true it adds the npa=1 extras bundle for the AdMob
     * adapter. Entries of the wrong type are skipped, so they never make the request fail.
     */
    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (this.targetingInfo == null) {
            return builder.build();
        }
        // readList accepts only ArrayList values, and each element must be a non-empty String; for
        // example ["news", "", 3] adds only "news".
        List<Object> keywords = (List<Object>) this.readList("keywords", this.targetingInfo.get("keywords"));
        if (keywords != null) {
            for (Object element : keywords) {
                String word = this.readString("keywords element", element);
                if (word != null) {
                    builder.addKeyword(word);
                }
            }
        }
        String contentUrl = this.readString("contentUrl", this.targetingInfo.get("contentUrl"));
        if (contentUrl != null) {
            builder.setContentUrl(contentUrl);
        }

        String requestAgent = this.readString("requestAgent", this.targetingInfo.get("requestAgent"));
        if (requestAgent != null) {
            builder.setRequestAgent(requestAgent);
        }

        Boolean nonPersonalizedAds = this.readBoolean("nonPersonalizedAds", this.targetingInfo.get("nonPersonalizedAds"));
        if (nonPersonalizedAds != null && nonPersonalizedAds) {
            Bundle nonPersonalizedExtras = new Bundle();
            nonPersonalizedExtras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, nonPersonalizedExtras);
        }

        return builder.build();
    }

    /**
     * Returns the value only when it is a non-empty String. A null value returns null without a
     * warning; any other type, or "", logs a warning naming the key and returns null.
     */
    private String readString(String key, Object value) {
        // Allow null
        if (value == null) {
            return null;
        }

        if (!(value instanceof String)) {
            Log.w(
                    "AppOpenManager",
                    "targeting info "
                            + key
                            + ": expected a String");
            return null;
        }

        String str = (String) value;
        if (str.isEmpty()) {
            Log.w(
                    "AppOpenManager",
                    "targeting info "
                            + key
                            + ": expected a non-empty String");
            return null;
        }

        return str;
    }

    /**
     * Returns the value only when it is a Boolean; null returns null without a warning, and any
     * other type logs a warning first.
     */
    private Boolean readBoolean(String key, Object value) {
        // Allow null
        if (value == null) {
            return null;
        }

        if (!(value instanceof Boolean)) {
            Log.w(
                    "AppOpenManager",
                    "targeting info "
                            + key
                            + ": expected a boolean");
            return null;
        }

        return (Boolean) value;
    }

    /**
     * Accepts only an ArrayList or a subclass of it; a List of another kind logs a warning and
     * counts as absent.
     */
    private List readList(String key, Object value) {
        // Allow null
        if (value == null) {
            return null;
        }

        if (!(value instanceof ArrayList)) {
            Log.w(
                    "AppOpenManager",
                    "targeting info "
                            + key
                            + ": expected an ArrayList");
            return null;
        }

        return (List) value;
    }


    /**
     * Example: an ad loaded 3.5 hours ago gives 12,600,000 ms, which is below 4 × 3,600,000 =
     * 14,400,000, so the check returns true.
     */
    private boolean isLoadedWithin(long hours) {
        long dateDifference = (new Date()).getTime() - this.adLoadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * hours));
    }

    /**
     * True only when an ad is held and it loaded less than four hours ago.
     */
    public boolean isAdAvailable() {
        return this.appOpenAd != null && this.isLoadedWithin(4);
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // currentActivity is where the ad is shown. It is null from its own onActivityStopped until
        // the next start or resume.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Also recorded on resume, so the activity in front is the one that is tracked.
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Another activity may already have started in front of this one.
        if (currentActivity == activity) currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
}
