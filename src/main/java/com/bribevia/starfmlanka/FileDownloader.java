package com.bribevia.starfmlanka;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO(issue 6).
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
