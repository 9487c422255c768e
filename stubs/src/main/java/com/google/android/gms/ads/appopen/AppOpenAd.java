// Stand-in for the Google Mobile Ads SDK's AppOpenAd (not the real library): no network. A load
// with an ad unit id delivers a blank ad; showing it on an activity reports shown, then dismissed.
// Every callback is posted to the main looper, as the SDK calls back later on the main thread.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {

    /** The SDK's value for a portrait app open ad, as load takes it. */
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    /** The SDK's code for an invalid request, such as a missing ad unit id. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** The SDK's code for an internal error, used here for a show without an activity. */
    private static final int ERROR_CODE_INTERNAL_ERROR = 0;

    private FullScreenContentCallback fullScreenContentCallback;

    private AppOpenAd() {
    }

    /**
     * A non-empty ad unit id gets a blank ad through onAdLoaded; a null or empty one gets
     * onAdFailedToLoad. The request's targeting is not used.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback loadCallback) {
        // The orientation and the request are ignored here, whereas the SDK loads an ad that
        // matches them.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (adUnitId == null || adUnitId.isEmpty()) {
            LoadAdError error = new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid request: missing ad unit id", ERROR_DOMAIN);
            mainHandler.post(() -> loadCallback.onAdFailedToLoad(error));
            return;
        }
        AppOpenAd ad = new AppOpenAd();
        mainHandler.post(() -> loadCallback.onAdLoaded(ad));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    /**
     * Posts onAdShowedFullScreenContent and, as a second message, onAdDismissedFullScreenContent,
     * to the callback set at the time of this call. Without an activity it posts
     * onAdFailedToShowFullScreenContent instead.
     */
    public void show(Activity activity) {
        FullScreenContentCallback callback = this.fullScreenContentCallback;
        // With no callback set, this stub does nothing at all, whereas the SDK still shows the ad.
        if (callback == null) {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (activity == null) {
            AdError error = new AdError(ERROR_CODE_INTERNAL_ERROR, "The ad can not be shown without an activity", ERROR_DOMAIN);
            mainHandler.post(() -> callback.onAdFailedToShowFullScreenContent(error));
            return;
        }
        mainHandler.post(callback::onAdShowedFullScreenContent);
        mainHandler.post(callback::onAdDismissedFullScreenContent);
    }

    public abstract static class AppOpenAdLoadCallback {

        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
