/*
 * Downloads files one after another on a single worker thread and reports each step as a local
 * broadcast. A download intent names a source address, a target path and a request time. The
 * worker sends DOWNLOADING, then PROGRESS at most every half second, and ends with DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL intent is read on the main thread as soon as it arrives and records
 * a time for its address. The worker compares that time with each download's request time before
 * the download starts and after every block it reads.
 */
package com.bribevia.starfmlanka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time on the IntentService worker thread: FROM_URI to TO_PATH, with the
 * ACCEPT_HEADER, refusing a reply of a type in UNACCEPTABLE_MIME_TYPES. It reports through local
 * broadcasts that carry on every extra it was given. CANCEL stops the downloads of FROM_URI asked
 * for before it and removes the partial file.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.bribevia.starfmlanka.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.bribevia.starfmlanka.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.bribevia.starfmlanka.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.bribevia.starfmlanka.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.bribevia.starfmlanka.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.bribevia.starfmlanka.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.bribevia.starfmlanka.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bribevia.starfmlanka.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.bribevia.starfmlanka.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bribevia.starfmlanka.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = "com.bribevia.starfmlanka.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.bribevia.starfmlanka.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.bribevia.starfmlanka.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.bribevia.starfmlanka.extra.ERROR_MESSAGE";
    /**
     * Least gap between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the latest CANCEL per address. onStartCommand writes it on the main thread while
     * the worker reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent would only reach it
        // after the download under way finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // Without a TIMESTAMP extra the cancel time is now, so it stops every download of
                // that address asked for up to this moment; a later CANCEL for the same address
                // overwrites the earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL intent still goes into the queue, where onHandleIntent drops it on arrival.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A download cancelled while it waited in the queue ends here with CANCELLED, without a
        // connection or a DOWNLOADING broadcast.
        if (isCancelled(intent)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Nothing has been written yet, so no file needs removing on this path.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Drops parameters, so "audio/mpeg; charset=UTF-8" is compared as "audio/mpeg"; a
            // reply with no type becomes the empty string.
            type = (type != null) ? type.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null) {
                for (String unacceptableType : unacceptable) {
                    if (unacceptableType.equalsIgnoreCase(type)) {
                        broadcastError(intent, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1
            // and no share of the whole can be taken from it then.
            long total = connection.getContentLength();
            long received = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before the block is written, so the block read when the CANCEL is
                    // seen is dropped.
                    if (isCancelled(intent)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first block always sends PROGRESS; after
                    // that, blocks arriving within 500 ms of the last broadcast send none.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = reply(BROADCAST_PROGRESS, intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, received);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The part written so far is removed so no partial file stays at TO_PATH.
                file.delete();
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                broadcast(BROADCAST_DOWNLOADED, intent);
            }
        } catch (IOException e) {
            // Also reached when connecting or reading fails; the exception's message may be null.
            file.delete();
            broadcastError(intent, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True if a CANCEL for the download's address came after the download was asked for.
     */
    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        // A download with no TIMESTAMP extra counts as asked for at 0, so any CANCEL ever recorded
        // for its address cancels it. Example: asked at 1000 and cancelled at 1500 gives true;
        // asked again at 2000 gives false, as 1500 is earlier; equal times count as cancelled.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
    }

    private void broadcastError(Intent intent, String message) {
        Intent error = reply(BROADCAST_ERROR, intent);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(error);
    }

    private void broadcast(String action, Intent intent) {
        broadcastManager.sendBroadcast(reply(action, intent));
    }

    /**
     * A broadcast that carries on every extra of the download intent.
     */
    static Intent reply(String action, Intent intent) {
        Intent reply = new Intent(action);
        // A receiver's IntentFilter must include CATEGORY_DEFAULT, since a filter matches only
        // intents all of whose categories it lists.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying FROM_URI, TO_PATH and TIMESTAMP along lets a receiver tell which download the
        // broadcast is about.
        reply.putExtras(intent);
        return reply;
    }
}
