package com.bribevia.starfmlanka;

import android.net.Uri;

/**
 * TODO(issue 7).
 */
final class UrlUtils {
    private UrlUtils() {
    }

    static boolean isIntentScheme(Uri uri) { return false; }
    static boolean isLocalAsset(Uri uri) { return false; }
    static String getDisplayUrl(Uri uri) { return uri.toString(); }
    static String shortenDisplayUrl(String url) { return url; }
    static Uri normalizePhoneUri(Uri uri) { return uri; }
}
