package com.bribevia.starfmlanka;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO(issue 9).
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
