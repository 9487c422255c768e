/*
 * Carries the crop activity's outcome back to the Dart call that started it. The outcome arrives
 * through onCropCompleted or onCropCancelled. Both log the source uri and go through reply, which
 * clears the stored result before answering, so the channel result is never answered twice.
 */
package com.talsanix.best.plugins;

import android.app.Activity;
import android.net.Uri;

import com.talsanix.best.core.logging.AppLog;

import io.flutter.plugin.common.MethodChannel;

/**
 * Holds one showCropImageActivity call while the crop activity runs, and answers it once: with
 * the cropped file's path, or with null when cropping is cancelled or impossible.
 */
public class CropImageHandler {

    /**
     * Content uri of the image handed to the crop activity.
     */
    private final Uri sourceUri;
    /**
     * Null once answered; a Flutter method result must not be replied to more than once.
     */
    private MethodChannel.Result result;

    /**
     * The activity and output size belong to the crop request itself; only the source uri (for
     * the log) and the result are kept.
     */
    public CropImageHandler(Activity activity, Uri sourceUri, MethodChannel.Result result,
                            Integer outputX, Integer outputY) {
        this.sourceUri = sourceUri;
        this.result = result;
    }

    public void onCropCompleted(String path) {
        AppLog.logMessage("CropImageHandler onCropCompleted " + sourceUri + " -> " + path);
        reply(path);
    }

    public void onCropCancelled() {
        AppLog.logMessage("CropImageHandler onCropCancelled " + sourceUri);
        reply(null);
    }

    /**
     * Only the first reply reaches the caller; later ones are dropped.
     */
    private void reply(String path) {
        if (result != null) {
            MethodChannel.Result pending = result;
            // Cleared before success runs, so a reply that re-enters from inside success finds
            // nothing left to answer.
            result = null;
            pending.success(path);
        }
    }
}
