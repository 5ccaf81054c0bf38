package com.bribevia.starfmlanka;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCache) to that file in the
 * app's files on the IntentService worker thread, and answers SAVED, CANCELLED or ERROR with the
 * extras it was given.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.bribevia.starfmlanka.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.bribevia.starfmlanka.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.bribevia.starfmlanka.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.bribevia.starfmlanka.extra.FILENAME";
    private static final int NOTIFICATION_ID = 1;

    private LocalBroadcastManager broadcastManager;
    /** Set on the main thread when the service is stopped while the worker runs. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must show a notification on API 26 and later.
     * The channel is the one AudioCacheService makes.
     */
    static void showForegroundNotification(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        showForegroundNotification(this, NOTIFICATION_ID);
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
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            broadcast(BROADCAST_ERROR, intent);
        } else if (cancelled) {
            broadcast(BROADCAST_CANCELLED, intent);
        } else {
            try {
                map.save(this, filename);
                broadcast(BROADCAST_SAVED, intent);
            } catch (IOException | JSONException e) {
                broadcast(BROADCAST_ERROR, intent);
            }
        }
    }

    private void broadcast(String action, Intent intent) {
        reply(broadcastManager, action, intent);
    }

    /** Answers a request with a local broadcast that carries the request's extras on. */
    static void reply(LocalBroadcastManager broadcastManager, String action, Intent request) {
        broadcastManager.sendBroadcast(FileDownloader.reply(action, request));
    }
}
