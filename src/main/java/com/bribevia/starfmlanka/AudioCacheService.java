/*
 * Keeps an in-memory map of audio download items (an AudioCacheMap) and coordinates the separate
 * services that download files, save the map to a file, load it from a file, and record finished
 * downloads in other cache files. Requests arrive as intents in onStartCommand or as calls through
 * the binder. Work is sent out as service intents, and results come back as local broadcasts to
 * the four inner receivers registered in onCreate, which update the map and re-broadcast
 * AudioCache.broadcast.* events. savingFile and loadingFile stop duplicate saves and loads;
 * pendingDownloads and activeDownloads keep the service in the foreground until its downloads end;
 * lastChangeTime against lastSaveTime decides whether a save is due. The static cacheMaps registry
 * makes maps reachable by file name across the process.
 */
package com.bribevia.starfmlanka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages the download cache for audio files.
 */

public class AudioCacheService
        extends Service
        implements AudioCacheApi {

    /**
     * Name of the SharedPreferences file that markNotFound writes to.
     */
    private static final String PREFS_FILE_NAME   = "AudioCacheService";
    /**
     * Key prefix for not-found records; a cache file named "a.cache" is stored as the boolean key
     * "notfound_a.cache" with value true.
     */
    private static final String PREFS_NOTFOUND_PREFIX = "notfound_";
    /**
     * First constructor argument of every AudioCacheMap this service creates, also exposed through
     * getDefaultSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Process-wide registry of maps keyed by cache file name, shared by all instances and created
     * lazily in putCache. A ConcurrentHashMap accepts no null values, which is why putCache
     * removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Delete result handler attached to each map this service adopts. Success sends a DELETED
     * broadcast with key and path; failure sends an ERROR broadcast whose message is formatted
     * with the path. closeCache and onDestroy detach it.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(
                        key,
                        getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so events
     * stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the current map belongs to, or empty when none is open. It is the
     * fallback name for SAVE_CACHE and LOAD_CACHE and is compared with AUDIO_CACHE_FILENAME to
     * decide which download results belong to the open map.
     */
    String currentFile = "";
    /**
     * Load to run once the running save finishes; the saver receiver starts it and loadCache
     * clears it when it starts that name.
     */
    private String queuedLoad = "";

    /**
     * Created at construction so the field holds a map before onCreate; onDestroy sets it to null.
     */
    AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; a null field means it is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose downloads this service counts as its own and which have not finished yet. Created
     * on first markPending and set back to null whenever it empties, so null and empty mean the
     * same to isPending.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional outside listener; it is called after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Installed on the current map. Every state change updates lastChangeTime, which makes
     * isSaveNeeded true, then broadcasts STATUS_CHANGE and forwards to statusListener if one is
     * set.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastState(key, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Name of the file whose save is running, or empty when idle. A second save of the same name
     * is ignored until a saver result clears it.
     */
    private String savingFile;
    /**
     * Start time of the last save that reported SAVED; compared with lastChangeTime in
     * isSaveNeeded.
     */
    private long lastSaveTime;
    /**
     * Set when a save is started, copied to lastSaveTime when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the file whose load is running, or empty when idle; repeated loads of that name are
     * ignored until a loader result clears it.
     */
    private String loadingFile;
    /**
     * Wall-clock millis of the last change to the map, set by the status listener and after loads
     * and merges.
     */
    private long lastChangeTime;
    /**
     * Used to post progress updates to the foreground download notification.
     */
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the service in the foreground. Each startDownloadForeground adds
     * one and each completion counted as started here removes one; the value is clamped at 0, and
     * reaching 0 triggers a save and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Gives other code the capacity used here for new maps.
     */
    static int getDefaultSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    public void onCreate()
    {
        // Always call the superclass  method first
        super.onCreate();
        // Must be set before the receivers below are registered, because registration goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Both statics get the application context rather than the service, so they do not hold on
        // to this service.
        NetworkChecker.context = getApplicationContext();
        AudioCacheMap.context = getApplicationContext();
        // Get a handle to the notification bar
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On API 26 and later the download notification needs its own channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" must match the channel id used in getNotificationBuilder, or
            // the notification has no channel on API 26 and later.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance and no lockscreen display, badge, lights or vibration keep the
            // frequent progress updates quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // onCreate repeats this on every start; creating a channel whose id already exists
            // keeps the existing channel.
            notificationManager.createNotificationChannel(channel);
        }
        // Make sure there is a usable cache map
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Replaces a null map or the shared EMPTY map, so the map this service writes to is
            // its own.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        // Without this listener the map's state changes would neither update lastChangeTime nor
        // produce STATUS_CHANGE broadcasts.
        cache.statusListener = statusChangeListener;


        // The null check keeps the receiver from being registered twice while the service lives.
        if (downloaderReceiver == null) {
            // Create a new IntentFilter instance that is specific for download
            // broadcasts sent from FileDownloader.
            IntentFilter actionFilter = new IntentFilter(
                    "com.bribevia.starfmlanka.FileDownloader.broadcast.DOWNLOADED"
            );
            // Register broadcasts for all possible actions
            actionFilter.addAction("com.bribevia.starfmlanka.FileDownloader.broadcast.DOWNLOADING");
            // All five FileDownloader actions go to FileDownloaderReceiver, which tells them apart
            // by action string.
            actionFilter.addAction("com.bribevia.starfmlanka.FileDownloader.broadcast.PROGRESS");
            actionFilter.addAction("com.bribevia.starfmlanka.FileDownloader.broadcast.CANCELLED");
            actionFilter.addAction("com.bribevia.starfmlanka.FileDownloader.broadcast.ERROR");
            // Only default-category broadcasts
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Inner class instance, so onReceive can reach this service's fields directly.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, actionFilter);
            }
        }

        if (saverReceiver == null) {
            // Create a new IntentFilter instance that is specific for save
            // broadcasts sent from AudioCacheSaver.
            IntentFilter actionFilter = new IntentFilter(
                    "com.bribevia.starfmlanka.AudioCacheSaver.broadcast.SAVED"
            );
            // Register broadcasts for all possible actions
            actionFilter.addAction("com.bribevia.starfmlanka.AudioCacheSaver.broadcast.CANCELLED");
            // SAVED, CANCELLED and ERROR from the saver are all matched against savingFile by the
            // receiver.
            actionFilter.addAction("com.bribevia.starfmlanka.AudioCacheSaver.broadcast.ERROR");
            // Only default-category broadcasts
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, actionFilter);
                // Starts idle so the first saveCache call is not blocked by a stale name.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Create a new IntentFilter instance that is specific for load
            // broadcasts sent from AudioCacheLoader.
            IntentFilter actionFilter = new IntentFilter(
                    "com.bribevia.starfmlanka.AudioCacheLoader.broadcast.LOADED"
            );
            // Register broadcasts for all possible actions
            actionFilter.addAction("com.bribevia.starfmlanka.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            actionFilter.addAction("com.bribevia.starfmlanka.AudioCacheLoader.broadcast.CANCELLED");
            // LOADED, FILE_NOT_FOUND, CANCELLED and ERROR from the loader are handled by
            // AudioCacheLoaderReceiver.
            actionFilter.addAction("com.bribevia.starfmlanka.AudioCacheLoader.broadcast.ERROR");
            // Only default-category broadcasts
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, actionFilter);
                // Starts idle so the first loadCache call is not blocked.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Create a new IntentFilter instance that is specific for update
            // broadcasts sent from AudioCacheUpdater.
            IntentFilter actionFilter = new IntentFilter(
                    "com.bribevia.starfmlanka.AudioCacheUpdater.broadcast.SAVED"
            );
            // Register broadcasts for all possible actions
            actionFilter.addAction("com.bribevia.starfmlanka.AudioCacheUpdater.broadcast.CANCELLED");
            // The updater reports SAVED, CANCELLED and ERROR for downloads recorded into other
            // cache files.
            actionFilter.addAction("com.bribevia.starfmlanka.AudioCacheUpdater.broadcast.ERROR");
            // Only default-category broadcasts
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, actionFilter);
            }
        }
    }

    /**
     * onStartCommand
     *
     * The Android system calls this method when another component, such as an activity,
     * requests that the service be started, by calling startService(). Once the service is started,
     * it can run in the background indefinitely, even if the component that started it is destroyed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Requests are chosen by action string; START and SET_ITEM change nothing and only make
        // sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.bribevia.starfmlanka.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.bribevia.starfmlanka.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bribevia.starfmlanka.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty the name
            // stays empty or null and saveCache ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED true the save runs only when a change came after the start of
            // the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.bribevia.starfmlanka.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded()) {
                saveCache(filename);
            }
        } else if (action.equals("com.bribevia.starfmlanka.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bribevia.starfmlanka.extra.FILENAME");
            // Same fallback as for saving; an empty or null result makes loadCache do nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.bribevia.starfmlanka.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.bribevia.starfmlanka.AudioCache.action.DOWNLOAD")) {
            String file = intent.getStringExtra("com.bribevia.starfmlanka.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bribevia.starfmlanka.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bribevia.starfmlanka.extra.AUTOPLAY", false);
            // The PendingIntent, if any, is sent when the download finishes with AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bribevia.starfmlanka.extra.AUTOPLAY_INTENT");

            // The returned queued flag is not used by the command path.
            enqueueDownload(file, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.bribevia.starfmlanka.AudioCache.action.DELETE")) {
            String file = intent.getStringExtra("com.bribevia.starfmlanka.extra.FROM_URI");

            // Deletion runs asynchronously; the outcome arrives as a DELETED or ERROR broadcast.
            deleteCachedFile(file);
        }

        // Return START_NOT_STICKY.
        return START_NOT_STICKY;
    }

    /**
     * Count one more active download and run in the foreground with the given
     * download notification.
     *
     * @param notification the download notification
     */
    private void startDownloadForeground(Notification notification)
    {
        // Every call must be matched by one decrement in a receiver, or the service never leaves
        // the foreground. Repeated calls reuse the same notification id, so the notification is
        // replaced, not added.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Check if the current cache needs to be saved and save it if necessary.
     */
    private void saveCurrentIfChanged()
    {
        // True only if the map changed after the start of the last save that reported SAVED.
        if (isSaveNeeded())
        {
            // Saves under currentFile; when no cache file is open the name is empty and startSaver
            // does nothing.
            startSaver(currentFile, cache);
        }
    }

    /**
     * Save cache
     */
    final void saveCache(String filename)
    {
        // Always saves the current map, whatever file name is given.
        startSaver(filename, cache);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. A different name
     * while a save runs starts a second saver and replaces savingFile, so the earlier save's
     * result no longer matches and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Store the map in the in-process cache under its file name
                putCache(filename, map);
                // Only the name travels in the intent; the map itself is left in the registry
                // under that name.
                intent.putExtra("com.bribevia.starfmlanka.extra.FILENAME", filename);
                // Set before the start so a repeated request for the same name is ignored until
                // the saver answers.
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service; on API 26 and later the saver must itself call
                // startForeground soon after it starts.
                ContextCompat.startForegroundService(
                        this,
                        intent
                );
            }
        }
    }

    /**
     * Load cache from file
     */
    final void loadCache(String filename)
    {
        // Ignores empty names and names already being loaded; the result arrives at
        // AudioCacheLoaderReceiver.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bribevia.starfmlanka.extra.FILENAME", filename);
                loadingFile = filename;
                // The loader is started as an ordinary service, unlike the saver.
                startService(intent);

                // Starting the deferred load directly means it must not be started again after the
                // next save.
                if (filename.equals(queuedLoad))
                {
                    queuedLoad = "";
                }
            }
        }
    }


    /**
     * Registers or, with a null map, removes the map for a file name; empty or null names are
     * ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before anything was registered, or for a name with no map.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return  cache;
    }

    /**
     * Makes the map for filename current. With no registered map, an empty one is registered and
     * the loader is started; when the loader reports LOADED for that name, the receiver calls this
     * again, which finds the registered map and, with merge true, folds the current map into it if
     * it is a different object.
     */
    final void openCache(String filename, boolean merge)
    {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            // The fresh map gets this service's delete handler through its constructor and its
            // status listener on the next line.
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            cache.statusListener = statusChangeListener;
            putCache(filename, cache);

            // Started after registration and listener setup so the LOADED result finds a map
            // registered under this name.
            loadCache(filename);
        } else {
            // A registered map may have been detached by closeCache, so its listeners are attached
            // again.
            cacheMap.deleteListener = deleteCallback;
            cacheMap.statusListener = statusChangeListener;
            // Merge the current cache into the opened map
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            // The opened map replaces the current one whether or not anything was merged.
            cache = cacheMap;
        }
        // Set in both branches, so later downloads and saves use the newly opened file.
        currentFile = filename;
    }

    /**
     * Both times start at 0, so no save is due before the first change. Example: a change at 5000
     * after a save that started at 4000 gives 5000 > 4000, so a save is needed.
     */
    private boolean isSaveNeeded() {
        return (lastChangeTime > lastSaveTime);
    }

    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // A set, so marking the same URI twice leaves one entry.
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    // True if the file is pending, already downloaded or if the download was queued
    public final boolean download(String link)
    {
        // Plain download with no overwrite and no autoplay; the result follows enqueueDownload.
        return enqueueDownload(link, false, false, null);
    }

    /**
     * Built once and reused, so values one caller sets on it (content text, progress) stay until
     * another caller changes them. The channel id must equal the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the link is already pending, when it is cached and its file exists, or
     * when a new download was started; returns false with no map, an empty link, or no network.
     */
    public final boolean enqueueDownload(String link, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // If it's queued, do nothing
        if (isPending(link)) {
            // An already pending link starts no second download and does not raise
            // activeDownloads.
            return true;
        }
        boolean queued = false;
        if (cache != null && link != null && link.length() > 0) {
            // If it's already downloaded and we aren't overwriting, return
            if (!overWrite && cache.isInCache(link)) {
                String filePath = cache.getFilePath(link);
                File file = new File(filePath);
                if (file.exists()) {
                    // Reports READY and ALREADY_IN_CACHE with the existing path instead of
                    // downloading.
                    cache.setState(link, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(link, filePath);
                    return true;
                }
            }
            // Else enqueue the download
            if (NetworkChecker.isConnected()) {
                // Setting QUEUED goes through the status listener, so it also counts as a change
                // for saving.
                cache.setState(link, CacheItem.CacheState.QUEUED);

                // mkdirs makes any missing parent directories; an existing directory is left as
                // is.
                File documentDirectory = new File(cache.getDirectory());
                documentDirectory.mkdirs();
                // The generated path is stored on the item first, so TO_PATH below reads back the
                // same path the item holds.
                String path = cache.generatePath(link);
                cache.setPath(link, path);

                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra(
                        "com.bribevia.starfmlanka.extra.FROM_URI",
                        link
                );
                download.putExtra(
                        "com.bribevia.starfmlanka.extra.TO_PATH",
                        cache.getFilePath(link)
                );
                download.putExtra(
                        "com.bribevia.starfmlanka.extra.ACCEPT_HEADER",
                        "audio/*"
                );
                download.putExtra(
                        "com.bribevia.starfmlanka.extra.AUTOPLAY",
                        autoplay
                );
                // The receiver compares this name with currentFile when the result comes back, to
                // decide whether the open map takes it or it goes to the updater for that other
                // file.
                download.putExtra(
                        "com.bribevia.starfmlanka.extra.AUDIO_CACHE_FILENAME",
                        currentFile
                );
                // The enqueue time travels with the request to the downloader.
                download.putExtra(
                        "com.bribevia.starfmlanka.extra.TIMESTAMP",
                        System.currentTimeMillis()
                );
                if (autoplayIntent != null) {
                    download.putExtra(
                            "com.bribevia.starfmlanka.extra.AUTOPLAY_INTENT",
                            autoplayIntent
                    );
                }
                // The downloader is never asked to overwrite
                download.putExtra(
                        "com.bribevia.starfmlanka.extra.OVERWRITE",
                        false
                );
                // A text/html response is listed as unacceptable so an HTML page served instead of
                // audio is not stored as the file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                download.putStringArrayListExtra(
                        "com.bribevia.starfmlanka.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes
                );
                // Only a download that starts raises the count, as only its completion lowers it.
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // The service enters the foreground and counts the download before the downloader
                // is started.
                startDownloadForeground(notification);
                startService(download);
                // We were able to enqueue the file
                markPending(link);
                // Only this path reports a newly queued download.
                queued = true;
            }
        }
        return queued;
    }

    /**
     * Returns false with no map, an empty key, or no network; returns true whenever the key is in
     * the map, even when its path is empty and nothing is deleted.
     */
    public final boolean deleteCachedFile(final String key)
    {
        // Short circuit none or offline
        if (cache == null || key == null || key.length() <= 0 || !NetworkChecker.isConnected())
        {
            return false;
        }
        // If it's not in the cache, do nothing
        if (cache.isInCache(key)) {
            // The path is final so the asynchronous callback can report it.
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                // If the file exists, delete it
                File file = new File(path);
                if (file.exists()) {
                    // The delete runs asynchronously; on success the item is unpinned, reset to
                    // READY and DELETED is broadcast, on failure an ERROR with the path is
                    // broadcast. The callback uses whatever map is current when it runs.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                cache.setPinned(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(
                                        key,
                                        getString(R.string.unable_to_delete_file, path)
                                );
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the item is only unpinned and reset, with no
                    // DELETED broadcast.
                    cache.setPinned(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final String getCacheDirectory()
    {
        // Empty when there is no map, which is the case after onDestroy.
        return (cache != null) ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String key)
    {
        // Gives CacheItem.empty() rather than null when there is no map.
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isMarked(String key) {
        // Without a map, no key counts as marked or cached.
        return (cache != null) ? cache.isMarked(key) : false;
    }

    public final boolean isInCache(String key)
    {
        return (cache != null) ? cache.isInCache(key) : false;
    }

    /**
     * This and the setters below do nothing when there is no map, and each change goes through the
     * map's status listener.
     */
    public final void setPinned(String key, boolean state) {
        if (cache != null) {
            cache.setPinned(key, state);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressState(key, progress, state);
        }
    }

    public final String getFilePath(String key)
    {
        // Both getters return an empty string without a map.
        return (cache != null) ? cache.getFilePath(key) : "";
    }

    public final String getFileName(String key)
    {
        return (cache != null) ? cache.getFileName(key) : "";
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    public final void setPosition(String key, int position) {
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }

    /**
     * Detaches a map without removing it from the registry; a running save can still reach it by
     * name.
     */
    final void closeCache(String filename) {
        // The map stays registered under its name, so a save started for it still finds it, but
        // it no longer reports to this service.
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // currentFile is cleared only when the closed file is the open one; the current map itself
        // stays in place.
        if (filename != null && filename.equals(currentFile)) {
            currentFile = "";
        }
    }

    /**
     * onDestroy() does the following:
     *
     * Unregisters all broadcast receivers
     * Saves the current cache if it changed
     * Detaches the listeners from the cache and drops it
     */
    @Override
    public void onDestroy() {
        // Stop listening for download broadcasts
        if (downloaderReceiver != null) {
            // Receivers are removed first, so results of work still running, including the save
            // started below, no longer reach this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Stop listening for save broadcasts
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        // Stop listening for load broadcasts
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        // Stop listening for update broadcasts
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before the map is dropped, since startSaver needs the map; the save's result is not
        // received, so lastSaveTime stays as it was.
        saveCurrentIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this the getters fall back to empty values and the setters do nothing.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Always call the superclass implementation
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        // Always call the superclass method first
        super.onLowMemory();
    }


    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder giving access to this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * All outgoing events share the AudioCache.broadcast prefix and CATEGORY_DEFAULT; DOWNLOADED
     * carries the source URI and the stored path.
     */
    final void broadcastDownloaded(String fromUri, String toURI) {
        Intent localIntent =
                new Intent();
        localIntent.setAction(
                "com.bribevia.starfmlanka.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.TO_PATH", toURI);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);

    }

    /**
     * Sent when the downloader reports it has started a link this service follows.
     */
    private void broadcastDownloading(String fromUri, String toURI) {
        Intent localIntent =
                new Intent();
        localIntent.setAction(
                "com.bribevia.starfmlanka.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.TO_PATH", toURI);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent instead of downloading when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toURI) {
        Intent localIntent =
                new Intent();
        localIntent.setAction(
                "com.bribevia.starfmlanka.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.TO_PATH", toURI);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);

    }

    /**
     * The state is sent by enum constant name, together with the item key in FILE.
     */
    private void broadcastState(String key, CacheItem.CacheState state)
    {
        Intent localIntent =
                new Intent();
        localIntent.setAction(
                "com.bribevia.starfmlanka.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.STATUS", state.name());
        localIntent.putExtra("com.bribevia.starfmlanka.extra.FILE", key);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent when the save of the named file reports SAVED.
     */
    private void broadcastSaved(String filename)
    {
        Intent localIntent =
                new Intent();
        localIntent.setAction(
                "com.bribevia.starfmlanka.AudioCache.broadcast.SAVED");
        localIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent once a loaded file has been opened or merged.
     */
    final void broadcastLoaded(String filename)
    {
        Intent localIntent =
                new Intent();
        localIntent.setAction(
                "com.bribevia.starfmlanka.AudioCache.broadcast.LOADED");
        localIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Shared by saver and loader cancellations.
     */
    final void broadcastCancelled(String filename)
    {
        Intent localIntent =
                new Intent();
        localIntent.setAction(
                "com.bribevia.starfmlanka.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent from both delete paths once the file is gone.
     */
    final void broadcastDeleted(String fromUri, String toURI) {
        Intent localIntent =
                new Intent();
        localIntent.setAction(
                "com.bribevia.starfmlanka.AudioCache.broadcast.DELETED");
        localIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.TO_PATH", toURI);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent localIntent =
                new Intent();
        localIntent.setAction(
                "com.bribevia.starfmlanka.AudioCache.broadcast.ERROR");

        localIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.FILE", "");
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Error for one item, with the message in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent localIntent =
                new Intent();
        localIntent.setAction(
                "com.bribevia.starfmlanka.AudioCache.broadcast.ERROR");

        localIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.bribevia.starfmlanka.extra.FILE", key);
        // Broadcasts the Intent
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Records that a cache file is gone; empty names are skipped, and apply writes the preference
     * asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the status broadcasts of FileDownloader: downloading, downloaded,
     * progress, cancelled and error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        /**
         * Each action is checked in turn; an intent matches at most one block.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String localCacheFile = intent.getStringExtra("com.bribevia.starfmlanka.extra.AUDIO_CACHE_FILENAME");
            // True when the download was enqueued while the now open file was current. Two empty
            // names also match, so downloads started with no file open count as current while none
            // is open.
            boolean isForeground = (localCacheFile != null && localCacheFile.equals(AudioCacheService.this.currentFile));

            if ("com.bribevia.starfmlanka.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bribevia.starfmlanka.extra.FROM_URI");
                // Results for another file are still applied here when the current map marks the
                // URI.
                if (fromUri != null && fromUri.length() > 0) {
                    // If in foreground
                    if (isForeground || cache.isMarked(fromUri)) {
                        String toPath = intent.getStringExtra("com.bribevia.starfmlanka.extra.TO_PATH");

                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Marking here makes the later result count as started by this service,
                        // even if another instance enqueued it.
                        markPending(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // If the download is complete, display report
            if ("com.bribevia.starfmlanka.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.bribevia.starfmlanka.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // If in foreground
                    if (isForeground || cache.isMarked(fromUri)) {
                        String toPath = intent.getStringExtra("com.bribevia.starfmlanka.extra.TO_PATH");
                        // A finished download is pinned and set to DOWNLOADED before listeners
                        // hear of it.
                        cache.setPinned(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.bribevia.starfmlanka.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.bribevia.starfmlanka.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled autoplay target is ignored; the download still
                                    // counts as finished.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to do
                                }
                            }
                        }

                        // Downloads of the current cache or started here release the foreground state
                        boolean master = (isForeground || isPending(fromUri));
                        // master is computed before the URI is removed, because removing it makes
                        // isPending false.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads of the open file or ones marked pending lower the count.
                        if (master) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // The save runs before leaving the foreground, so it starts while
                                // the service is still foreground.
                                saveCurrentIfChanged();

                                // Passing true also removes the download notification.
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the open map took the result, so a marked URI of another
                    // file is recorded both here and in its own file.
                    if (!isForeground) {
                        String toPath = intent.getStringExtra("com.bribevia.starfmlanka.extra.TO_PATH");
                        // The download belongs to another cache file, let the updater record it there
                        if (localCacheFile != null && !localCacheFile.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    // Each null or empty part skips the hand-off, since the
                                    // updater needs file, key and path.
                                    Intent updaterIntent = new Intent("com.bribevia.starfmlanka.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if(intent != null) {
                                        // All downloader extras, including AUTOPLAY and
                                        // AUTOPLAY_INTENT, travel with the update request.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.bribevia.starfmlanka.extra.AUDIO_CACHE_FILENAME", localCacheFile);
                                    updaterIntent.putExtra("com.bribevia.starfmlanka.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.bribevia.starfmlanka.extra.PATH", toPath);
                                    // Started as a foreground service, as on API 26 and later a
                                    // background start would be refused.
                                    ContextCompat.startForegroundService(
                                            AudioCacheService.this,
                                            updaterIntent
                                    );
                                }
                            }
                        }
                    }
                }
            }

            if ("com.bribevia.starfmlanka.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bribevia.starfmlanka.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // If in foreground
                    if (isForeground || cache.isMarked(fromUri)) {
                        // Missing byte counts default to 0, which shows an empty bar.
                        long progress = intent.getLongExtra("com.bribevia.starfmlanka.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.bribevia.starfmlanka.extra.TOTAL_BYTES", 0L);
                        String fileName = "";
                        String toPath = intent.getStringExtra("com.bribevia.starfmlanka.extra.TO_PATH");
                        if (toPath != null) {
                            // The displayed name is the part after the last separator, trying '/'
                            // then '\\'. Example: "/data/files/song.mp3" shows "song.mp3"; a path
                            // with neither separator is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = toPath.substring(pos + 1);
                            } else {
                                fileName = toPath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the foreground notification id, so it replaces that notification in
                        // place.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification
                        );
                    }
                }
            }
            if ("com.bribevia.starfmlanka.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bribevia.starfmlanka.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForeground || cache.isMarked(fromUri)) {
                        // Cancelled downloads keep their item, now in the CANCELLED state.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // Downloads of the current cache or started here release the foreground state
                        boolean master = (isForeground || isPending(fromUri));
                        // Unlike the DOWNLOADED block, the pending entry is removed only for
                        // downloads this service counts as its own.
                        if (master) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.bribevia.starfmlanka.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bribevia.starfmlanka.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isForeground || cache.isMarked(fromUri)) {
                        // The item moves to ERROR before any error broadcast goes out.
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.bribevia.starfmlanka.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is sent on; otherwise the generic error
                        // is broadcast.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.bribevia.starfmlanka.AudioCache.broadcast.ERROR");
                            error.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.bribevia.starfmlanka.extra.FILE", errorMessage);

                            broadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }

                        // Downloads of the current cache or started here release the foreground state
                        boolean master = (isForeground || isPending(fromUri));
                        // The same release as for cancellation: remove from pending, lower the
                        // count, and at 0 save and leave the foreground.
                        if (master) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Handles saver results; a result whose name differs from savingFile, such as from a save
     * replaced by a newer one, is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bribevia.starfmlanka.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.bribevia.starfmlanka.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save time is the time the save started, so changes made while the save
                    // was running still count as unsaved and trigger another save.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // A load deferred while the save ran starts now that the save is finished.
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }

            // The save time is not updated on cancel, so the map still counts as unsaved.
            if ("com.bribevia.starfmlanka.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bribevia.starfmlanka.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }

            // An error also leaves lastSaveTime unchanged, so the next check tries the save again.
            if ("com.bribevia.starfmlanka.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bribevia.starfmlanka.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }

        }
    }

    /**
     * Handles loader results, both for opening a file and for merging a file into the current map
     * and deleting it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bribevia.starfmlanka.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.bribevia.starfmlanka.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE asks to fold another file's map into the current one and
                    // then remove that file.
                    boolean deleteFile = intent.getBooleanExtra("com.bribevia.starfmlanka.extra.MERGE_AND_DELETE", false);
                    if (deleteFile) {
                        // If the loaded file was not the currently displayed file, merge it into the
                        // current cache and delete it.
                        boolean removed = false;
                        // Nothing happens when the name is the current file or no map is
                        // registered for it; then no LOADED broadcast is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {

                                if (cacheMap != null) {
                                    cacheMap.deleteListener = deleteCallback;
                                    cacheMap.statusListener = statusChangeListener;
                                    // Merge the current cache into the loaded map
                                    if (cacheMap != cache && cache != null) {
                                        // The current map's entries are merged into the loaded
                                        // map, which then becomes current under currentFile's
                                        // name.
                                        cacheMap.mergeFrom(cache);
                                    }
                                    cache = cacheMap;
                                    putCache(currentFile, cache);
                                }

                                // The name is resolved inside the app's private files directory.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                // If the file exists, delete it
                                if (file.exists()) {
                                    // The delete result is not checked; the file is recorded as
                                    // not found either way.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Remember we don't need it any more
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // The merged map now lives under currentFile, so the old
                                    // name's entry is dropped.
                                    cacheMaps.remove(filename);
                                }
                                removed = true;
                            }
                        }
                        if (removed) {
                            // Counts the merge as a change, so the next save check writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile) || currentFile == null || currentFile.length() <= 0) {
                        // with no cache file current yet, the loaded one is opened
                        openCache(filename, true);
                        // A load that was deferred for this name is now done.
                        if (filename.equals(queuedLoad)) {
                            queuedLoad = "";
                        }
                        // Loading counts as a change, so the opened or merged map is saved on the
                        // next check.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFile is cleared only in this branch; the merge branch above
                        // leaves it as it was.
                        loadingFile = "";
                    }
                }
            }

            if ("com.bribevia.starfmlanka.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bribevia.starfmlanka.extra.FILENAME");
                // Only the running load is reported; stale cancellations are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("com.bribevia.starfmlanka.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bribevia.starfmlanka.extra.FILENAME");
                boolean deleteFile = intent.getBooleanExtra("com.bribevia.starfmlanka.extra.MERGE_AND_DELETE", false);
                // For a merge request a missing file is only recorded, with no error broadcast and
                // loadingFile left unchanged.
                if (deleteFile) {
                    // Remember that this file does not exist
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            if ("com.bribevia.starfmlanka.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bribevia.starfmlanka.extra.FILENAME");
                boolean deleteFile = intent.getBooleanExtra("com.bribevia.starfmlanka.extra.MERGE_AND_DELETE", false);
                // Errors of merge requests are dropped; only the running normal load reports an
                // error.
                if (!deleteFile) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of recording downloads into cache files other than the open one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bribevia.starfmlanka.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.bribevia.starfmlanka.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.bribevia.starfmlanka.extra.PATH");

                    // Autoplay fires here for downloads handed to the updater, using the extras
                    // passed along in the update request.
                    boolean autoplay = intent.getBooleanExtra("com.bribevia.starfmlanka.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.bribevia.starfmlanka.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to do
                            }
                        }
                    }
                    // Only downloads started here release the foreground state
                    boolean master = isPending(key);
                    // Only keys still pending release the foreground count; DOWNLOADED is
                    // broadcast either way.
                    if (master) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast before the count is lowered, so listeners hear of the download
                        // before a possible save and foreground stop.
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // Downloads not counted here are still announced.
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.bribevia.starfmlanka.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bribevia.starfmlanka.extra.KEY");
                if (key != null && key.length() > 0) {
                    // If the download was pending, cancel
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.bribevia.starfmlanka.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bribevia.starfmlanka.extra.KEY");
                if (key != null && key.length() > 0) {
                    // If the download was pending, cancel
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
