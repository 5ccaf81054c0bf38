package com.bribevia.starfmlanka;

import android.net.Uri;

/**
 * Prepares links before they are handed to another app.
 */
final class IntentBuilder {
    private IntentBuilder() {
    }

    /** A link without a scheme, such as "www.example.com/page", gets http:// in front. */
    static Uri toBrowsableUri(Uri uri) {
        if (uri.getScheme() == null) return Uri.parse("http://" + uri.toString());
        return uri;
    }

    /**
     * Hands the link on for launching under the given options; the options are opaque numbers,
     * and the link goes on unchanged.
     */
    static Uri applyOptions(Uri uri, int options) {
        return uri;
    }
}
