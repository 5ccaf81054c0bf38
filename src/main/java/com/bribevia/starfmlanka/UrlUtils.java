package com.bribevia.starfmlanka;

import android.net.Uri;

/**
 * Tells what kind of link a web page hands over and writes links the way a toast shows them.
 */
final class UrlUtils {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UrlUtils() {
    }

    /** True for intent: links, which are parsed into an intent and started rather than loaded. */
    static boolean isIntentScheme(Uri uri) {
        return "intent".equalsIgnoreCase(uri.getScheme());
    }

    /** True for a page bundled in the app's assets. */
    static boolean isLocalAsset(Uri uri) {
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /**
     * The link as a user reads it: web links without their http:// or https://, asset pages by
     * their path inside the assets, anything else as it is.
     */
    static String getDisplayUrl(Uri uri) {
        String url = uri.toString();
        if (isLocalAsset(uri)) return url.substring(ASSET_PREFIX.length());
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) return url.substring(scheme.length() + 3);
        return url;
    }

    /** Cuts a long display link to 40 characters, the end replaced by "...". */
    static String shortenDisplayUrl(String url) {
        if (url == null || url.length() <= MAX_DISPLAY_LENGTH) return url;
        return url.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }

    /**
     * A tel: link with only the number's digits and a leading +, e.g. "tel:+94 (11) 234-5678"
     * becomes "tel:+94112345678".
     */
    static Uri normalizePhoneUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        StringBuilder digits = new StringBuilder();
        if (number != null) {
            for (int i = 0; i < number.length(); i++) {
                char c = number.charAt(i);
                if (Character.isDigit(c) || (c == '+' && digits.length() == 0)) digits.append(c);
            }
        }
        return Uri.parse(uri.getScheme() + ":" + digits);
    }
}
