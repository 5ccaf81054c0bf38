/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a PlaylistStatus both in a
 * field and in private SharedPreferences. A cancel request is caught in onStartCommand on the main
 * thread, so it can flag the live loader and builder while the worker is still busy with them.
 * Load and expand replace the process-wide current playlist that the static accessors expose, and
 * save writes a playlist to a named file. Static helpers let other components read the stored
 * status and build a load intent without binding to the service.
 */
package com.bribevia.starfmlanka;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio120876_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.example.starfmlanka.Radio120876.PlaylistManager.";
    public static final String ACTION_CANCEL = "com.example.starfmlanka.Radio120876.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.example.starfmlanka.Radio120876.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.example.starfmlanka.Radio120876.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.example.starfmlanka.Radio120876.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.starfmlanka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.example.starfmlanka.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.starfmlanka.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.starfmlanka.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.starfmlanka.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.starfmlanka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.example.starfmlanka.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.example.starfmlanka.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.starfmlanka.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFS = "com.example.starfmlanka.Radio120876.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Set in onCreate; broadcasts reach only receivers registered with LocalBroadcastManager in
     * this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
     * worker thread (onHandleIntent), so each write must be visible to the other thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistFile of the latest load or save, so during a save it refers to the file
     * being written.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so every instance shares it and it outlives the service within the process; load and
     * expand assign it before sending their broadcast, so receivers calling getCurrentPlaylist
     * already see the new playlist.
     */
    private static Playlist currentPlaylist = null;

    public Radio120876_PlaylistManager() {
        super("Radio120876_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, playlistLoader holds the PlaylistFile being written, so only a load's
        // pending or running file is marked cancelled here.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && (this.playlistLoader.state == Playlist.PlaylistFile.State.PENDING || this.playlistLoader.state == Playlist.PlaylistFile.State.RUNNING)) {
                this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // An unfinished builder is cancelled so the worker sees isCancelled and reports
        // CANCELLED_EXPANDING.
        if (this.playlistExpander != null && (this.playlistExpander.buildState == Playlist.PlaylistBuilder.BuildState.PENDING || this.playlistExpander.buildState == Playlist.PlaylistBuilder.BuildState.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents and handles them one by one on its worker, so a cancel
        // handled in onHandleIntent would wait behind the very job it should stop; checking here
        // acts at once on the live loader and builder.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to AlarmManager.INTERVAL_DAY, one day in
                // milliseconds.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // Fails before any file work; the status is set first because broadcastError
                // copies the current status into the broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist loaded just before a
                // cancel is reported as cancelled and not made current.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so the whole expansion works on one playlist even if
                // another thread replaces it.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept so the later error broadcasts name the playlist that was being
                    // expanded.
                    String currentPlaylistId = playlist.id;
                    // Each of the four ids must name a string-array resource; 0 is used when the
                    // extra is absent, and getStringArray throws Resources.NotFoundException for
                    // an id that names none.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // Here expandedPlaylist stays null, so the checks below send a second error
                    // broadcast: CANCELLED_EXPANDING if playlistExpander is set and cancelled,
                    // otherwise ERROR_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the id and title; the remaining playlist
                            // fields are copied below, and the tracks come from the four arrays.
                            this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.creator = playlist.creator;
                                this.playlistExpander.image = playlist.image;
                                this.playlistExpander.info = playlist.info;
                                this.playlistExpander.annotation = playlist.annotation;
                                // onStartCommand can cancel this builder while addTracks and build
                                // run, which the check below detects.
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Builder cancellation outranks a built playlist, so a result finished after a
                    // cancel is dropped.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the expanded playlist before the current playlist
                        // is swapped.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        // The save runs right after the broadcast on the same worker, so any later
                        // queued intent waits for the file write.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                }
                // Reached only when there was no current playlist, so the broadcast carries
                // neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current at this moment; savePlaylist reports ERROR_SAVING when
                // nothing is.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist loadedPlaylist = null;
        // Stored in the field before load so that onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the request, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // A cancelled or ERROR-state load returns null and leaves the status at LOADING
                // for onHandleIntent to report.
                if (!this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.PlaylistFile.State.ERROR) {
                    long age = now - this.playlistLoader.timestamp;
                    // A max age of zero or less accepts any age; otherwise the file must not be
                    // dated in the future and must be at most maxAge old. Example: maxAge
                    // 86,400,000 and a timestamp 7,200,000 ms before now give age 7,200,000, so
                    // the load is FRESH; a timestamp 90,000,000 ms back makes it STALE.
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        loadedPlaylist = new Playlist(this.playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent makes it
                        // current.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its supertype, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails without touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the playlistLoader field, which is why onDestroy leaves it alone while
        // the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistFile(playlist);
        if (this.playlistLoader != null) {
            try {
                // Only IOException is caught; SAVED and its broadcast follow only a save that
                // returned normally.
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change is also stored in preferences, so the static readers below see it from
     * other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored value is in place before the worker's
                // next step broadcasts or returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored name that is no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Radio120876_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
