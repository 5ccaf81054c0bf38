package com.bribevia.starfmlanka;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * TODO(issue 7).
 */
final class IntentUtils {
    private IntentUtils() {
    }

    static void openInBrowser(Context context, String url) { }
    static Intent createSmsIntent(Uri uri, String scheme) { return new Intent(Intent.ACTION_SENDTO, uri); }
    static boolean launchIntentUri(Activity activity, Uri uri) { return false; }
}
