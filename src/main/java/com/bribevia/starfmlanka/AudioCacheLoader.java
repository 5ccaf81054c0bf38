package com.bribevia.starfmlanka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map on the IntentService worker
 * thread and registers it under that name (AudioCacheService.putCache). It answers LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the extras it was given, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.bribevia.starfmlanka.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.bribevia.starfmlanka.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.bribevia.starfmlanka.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.bribevia.starfmlanka.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.bribevia.starfmlanka.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;
    /** Set on the main thread when the service is stopped while the worker runs. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                AudioCacheService.putCache(filename, map);
                broadcast(BROADCAST_LOADED, intent);
            }
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_FILE_NOT_FOUND, intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: a state name this version does not know
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    private void broadcast(String action, Intent intent) {
        AudioCacheSaver.reply(broadcastManager, action, intent);
    }
}
