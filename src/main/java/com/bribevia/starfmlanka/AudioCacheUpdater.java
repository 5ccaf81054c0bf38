package com.bribevia.starfmlanka;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO(issue 6).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
