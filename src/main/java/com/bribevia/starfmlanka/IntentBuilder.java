package com.bribevia.starfmlanka;

import android.net.Uri;

/**
 * TODO(issue 7).
 */
final class IntentBuilder {
    private IntentBuilder() {
    }

    static Uri toBrowsableUri(Uri uri) { return uri; }
    static Uri applyOptions(Uri uri, int options) { return uri; }
}
