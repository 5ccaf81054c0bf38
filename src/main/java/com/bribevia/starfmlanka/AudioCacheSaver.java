package com.bribevia.starfmlanka;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO(issue 6).
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
