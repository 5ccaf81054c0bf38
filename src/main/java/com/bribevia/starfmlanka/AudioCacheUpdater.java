package com.bribevia.starfmlanka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the open one
 * (AUDIO_CACHE_FILENAME) on the IntentService worker thread: in its registered map if there is
 * one, else in the map read from the file, then writes the file. It answers SAVED, CANCELLED or
 * ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.bribevia.starfmlanka.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.bribevia.starfmlanka.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.bribevia.starfmlanka.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.bribevia.starfmlanka.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bribevia.starfmlanka.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.bribevia.starfmlanka.extra.KEY";
    private static final String EXTRA_PATH = "com.bribevia.starfmlanka.extra.PATH";
    private static final int NOTIFICATION_ID = 2;

    private LocalBroadcastManager broadcastManager;
    /** Set on the main thread when the service is stopped while the worker runs. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheSaver.showForegroundNotification(this, NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
                }
            }
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // As in the open cache: a finished download is pinned
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            broadcast(BROADCAST_SAVED, intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: a state name this version does not know
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    private void broadcast(String action, Intent intent) {
        AudioCacheSaver.reply(broadcastManager, action, intent);
    }
}
