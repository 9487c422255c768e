/*
 * Reads the app's own signing certificate through the package manager and digests it in two
 * encodings. Both public methods share the private digest step. Each turns any failure into a log
 * line and a null return, so callers must handle null.
 */
package com.talsanix.best.core.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.talsanix.best.core.logging.AppLog;

import java.security.MessageDigest;

/**
 * Hashes of the app's signing certificate, as the package manager reports it. Both return null
 * when the certificate cannot be read.
 */
public class KeyHashUtils {

    /**
     * Base64 of the SHA digest of the certificate, the form used as an app key hash.
     */
    public static String getKeyHashBase64(Context context) {
        try {
            // In the standard Java providers "SHA" names the same algorithm as "SHA-1", so both
            // methods produce the same digest and differ only in encoding.
            byte[] digest = digest(context, "SHA");
            // NO_WRAP keeps the result on one line. A 20-byte SHA-1 digest gives 28 Base64
            // characters.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Throwable e) {
            AppLog.logMessage("getKeyHashBase64 error " + e.getMessage());
            return null;
        }
    }

    /**
     * SHA-1 of the certificate as upper-case hex bytes joined by ':', e.g. "AB:01:...".
     */
    public static String getSha1Fingerprint(Context context) {
        try {
            byte[] digest = digest(context, "SHA-1");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // A separator goes before every byte but the first. So 20 bytes give 20 hex pairs
                // and 19 colons, 59 characters in all.
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Masking yields the unsigned value 0 to 255, e.g. byte -1 prints as FF.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Throwable e) {
            AppLog.logMessage("getSha1Fingerprint error " + e.getMessage());
            return null;
        }
    }

    /**
     * Digest of the first signature; throws when the package has none.
     */
    private static byte[] digest(Context context, String algorithm) throws Exception {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        MessageDigest md = MessageDigest.getInstance(algorithm);
        // Only the first certificate is hashed, even if the package reports more.
        md.update(info.signatures[0].toByteArray());
        return md.digest();
    }
}
