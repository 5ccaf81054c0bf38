package com.bribevia.starfmlanka;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds and starts the intents that hand a link to another app: the browser, the messaging app
 * or whatever an intent: link names.
 */
final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Opens the link in a browser; throws ActivityNotFoundException when the device has none.
     */
    static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }

    /**
     * An intent to write a message to the link's number under the link's scheme (sms or smsto);
     * a body given as "?body=..." goes in as the message text.
     */
    static Intent createSmsIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        String number = part;
        String body = null;
        int query = part.indexOf('?');
        if (query >= 0) {
            number = part.substring(0, query);
            for (String param : part.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) body = Uri.decode(param.substring(5));
            }
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + number));
        if (body != null) intent.putExtra("sms_body", body);
        return intent;
    }

    /**
     * Parses an intent: link and
     * starts it; false when the link does not parse or no app takes it.
     */
    static boolean launchIntentUri(Activity activity, Uri uri) {
        try {
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            activity.startActivity(intent);
            return true;
        } catch (URISyntaxException | ActivityNotFoundException e) {
            return false;
        }
    }
}
