/*
 * Plays one playlist item at a time through a single MediaPlayer and keeps the screens in step
 * with local broadcasts of state, track, now-playing text, position and errors. onStartCommand
 * turns PLAY, PAUSE, STOP, NEXT and PREVIOUS into play, pause, stopPlayback and startItem.
 * startItem builds a fresh player and prepares it asynchronously, and onPrepared, onCompletion and
 * onError carry on from there, each ignoring a player that was already replaced. Each state change
 * goes through setState, which copies it into the playlist and updates the foreground
 * notification. The playlist manager reaches the running instance through a static field and hands
 * over new playlist copies on the main thread, which also finishes a PLAY that waited for its
 * playlist to load.
 */
package com.bribevia.starfmlanka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist through MediaPlayer, one at a time, and tells the screens about
 * every change with local broadcasts. While it plays it runs in the foreground with a
 * notification that opens the radio screen again.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startItem until onPrepared; Paused can also be entered from Preparing,
     * and then the item stays paused once it is prepared.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public static final String ACTION_START = "com.example.starfmlanka.audio.action.START";
    public static final String ACTION_PLAY = "com.example.starfmlanka.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.example.starfmlanka.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.example.starfmlanka.audio.action.STOP";
    public static final String ACTION_NEXT = "com.example.starfmlanka.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.example.starfmlanka.audio.action.PREVIOUS";
    /**
     * STATE_CHANGED carries EXTRA_STATE as the enum's name plus EXTRA_PLAYER_TYPE; TRACK_CHANGED
     * carries EXTRA_TRACK_INDEX; NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR each carry
     * one extra of their own.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.example.starfmlanka.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.starfmlanka.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.example.starfmlanka.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.example.starfmlanka.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_ERROR = "com.example.starfmlanka.broadcast.ERROR";
    /**
     * A PLAY request is read for the track index, title, playlist id, load intent and player type;
     * a missing index arrives as -1 and means the playlist's current item.
     */
    public static final String EXTRA_TRACK_INDEX = "com.example.starfmlanka.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.example.starfmlanka.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.example.starfmlanka.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.starfmlanka.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = "com.example.starfmlanka.extra.TITLE";
    public static final String EXTRA_STATE = "com.example.starfmlanka.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.example.starfmlanka.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.example.starfmlanka.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.starfmlanka.extra.ERROR_MESSAGE";
    /**
     * The channel is made in onCreate on API 26 and later; the builder names it on every version.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The service while it runs, for the playlist manager's static calls. */
    private static volatile AudioService runningService;

    /**
     * Sent back in each state broadcast; a PLAY changes it only when the request carries the
     * extra.
     */
    int playerType;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only between onPrepared and releasePlayer; it decides whether the player may be
     * stopped, resumed or asked for its position.
     */
    private boolean prepared;
    private boolean remotePlayback;
    /**
     * Tracks whether startForeground is in effect, so a pause calls stopForeground(false) only
     * when it is.
     */
    private boolean foreground;
    // A PLAY for a playlist the service doesn't hold waits here until that playlist is loaded.
    private String pendingPlaylistId;
    /**
     * -1 is the no-index value that play turns into the current or first item.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /**
     * Bound to the main looper, so posts from the playlist manager's worker thread run on the
     * thread that uses the player and these fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /** A playlist loaded from its file replaces the service's copy of the same playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        handToService(playlist);
    }

    /** A playlist whose links were expanded replaces the service's copy of the same playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        handToService(playlist);
    }

    // Called on the playlist manager's worker thread: the playlist is handed over on the main one.
    private static void handToService(final Playlist newPlaylist) {
        // Read once into a local so the instance can't change between the null check and the post.
        final AudioService service = runningService;
        // With no running service the new copy is not handed over at all.
        if (service == null || newPlaylist == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked first: a PLAY waiting for this id takes the copy and plays the index and
                // title that PLAY gave.
                if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
                    // the playlist a waiting PLAY asked for
                    service.pendingPlaylistId = null;
                    service.setPlaylist(newPlaylist);
                    // play falls back to the current or first item when the pending index is -1 or
                    // out of range.
                    service.play(service.pendingTrackIndex, service.pendingTitle);
                } else if (newPlaylist.isSamePlaylist(service.playlist)) {
                    // the new copy marks the item the service is on
                    int index = service.currentItem != null ? newPlaylist.items.indexOf(service.currentItem) : -1;
                    if (index != -1) newPlaylist.setCurrentIndex(index);
                    // The copy takes the service's state so screens reading the playlist see the
                    // real one.
                    newPlaylist.playerState = service.state;
                    service.setPlaylist(newPlaylist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later the playback notification needs its own channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with badge, lights and vibration off, keeps the ongoing notification
            // quiet.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Set last, once both managers exist, because handToService may use the instance as soon
        // as it is visible.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points at this instance.
        if (runningService == this) runningService = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // hasExtra is checked so a PLAY without a player type keeps the earlier one.
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String title = intent.getStringExtra(EXTRA_TITLE);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Only a PLAY naming a playlist other than the held one and carrying a load intent
            // waits; without a load intent it plays from the held playlist even when the id
            // differs.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
                // the playlist isn't in memory: have it loaded from its file and play it then
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = title;
                try {
                    // The loaded playlist comes back through onPlaylistLoaded, which sees
                    // pendingPlaylistId and starts playing.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait; nothing plays and no error is
                    // broadcast.
                    pendingPlaylistId = null;
                }
            } else {
                play(index, title);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // When next or previous returns false, no item is started and the player is left as it
            // is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) startItem(playlist.getCurrentIndex(), null);
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) startItem(playlist.getCurrentIndex(), null);
        }
        // ACTION_START only brings the service up, as the bind does
        return START_NOT_STICKY;
    }

    String getPlayAction() { return ACTION_PLAY; }
    String getPauseAction() { return ACTION_PAUSE; }
    String getStopAction() { return ACTION_STOP; }
    String getNextAction() { return ACTION_NEXT; }
    String getPreviousAction() { return ACTION_PREVIOUS; }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    PlaybackState getState() { return state; }
    boolean isPlaying() { return state == PlaybackState.Playing; }
    boolean isPaused() { return state == PlaybackState.Paused; }
    boolean isStopped() { return state == PlaybackState.Stopped; }
    /**
     * Playlist types count as streams too, through AudioItemType.isStream.
     */
    boolean isStreaming() { return currentItem != null && currentItem.type.isStream(); }
    boolean hasActiveTrack() { return currentItem != null && state != PlaybackState.Stopped; }
    String getNowPlayingText() { return nowPlayingText; }
    AudioItem getCurrentItem() { return currentItem; }
    /**
     * With no playlist the order reads as SEQUENTIAL.
     */
    Playlist.PlaybackOrder getPlaybackOrder() { return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL; }
    void setRemotePlayback(boolean remote) { remotePlayback = remote; }

    /** The play position in milliseconds, or -1 while nothing is prepared. */
    int getPosition() {
        // Before onPrepared the player has no position to report, hence -1.
        if (mediaPlayer == null || !prepared) return -1;
        return mediaPlayer.getCurrentPosition();
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored while no playlist is held.
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    /**
     * Plays item index of the playlist (its current item, else the first, when index is none):
     * the paused current item resumes and the one already playing goes on.
     */
    private void play(int index, String title) {
        // An empty or missing playlist makes PLAY do nothing, without any broadcast.
        if (playlist == null || playlist.size() == 0) return;
        // For example, index -1 with current index 3 plays item 3; with no valid current index it
        // plays item 0.
        if (!playlist.isValidIndex(index)) index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        // The same address as the loaded item (isSame ignores case and trailing slashes) keeps the
        // player: a paused item resumes, a playing or preparing one goes on.
        if (mediaPlayer != null && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) resume();
            return;
        }
        startItem(index, title);
    }

    private void startItem(int index, String title) {
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // The old player is released, and its listeners removed, before the index and current item
        // change.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A non-empty title from the request wins, then the item's own title, then an empty
        // string.
        nowPlayingText = title != null && title.length() > 0 ? title : item.title != null ? item.title : "";
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Preparing is broadcast before TRACK_CHANGED and the text, and through updateNotification
        // it puts the service in the foreground.
        setState(PlaybackState.Preparing);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        try {
            if (item.isAsset()) {
                // a bundled file lies under the playlist's folder in the assets
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor can be closed once setDataSource has returned.
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad address or missing asset throws here and is handled like a player error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // A callback from a player already replaced is dropped.
        if (player != mediaPlayer) return;
        prepared = true;
        // a PAUSE that came while preparing keeps the prepared item paused
        if (state == PlaybackState.Paused) return;
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (player != mediaPlayer) return;
        // moves on by the playlist's repeat mode and order, else stops
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startItem(playlist.getCurrentIndex(), null);
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        if (player != mediaPlayer) return true;
        fail();
        return true;
    }

    // The player failed on the current item: it stops, then the screens hear why.
    private void fail() {
        // The address is taken first for the error message.
        String uri = currentItem != null ? currentItem.uri : "";
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.failed_to_open_url, uri)));
    }

    private void pause() {
        // Only a playing item has a position to report; pausing while preparing changes only the
        // state, which onPrepared then sees.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // paused before it was prepared: it starts once prepared
        if (!prepared) {
            // Going back to Preparing lets onPrepared start it.
            setState(PlaybackState.Preparing);
            return;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** Stops the player and lets it go; the playlist keeps its current index. */
    void stopPlayback() {
        releasePlayer();
        // Stopped is set only on a change, so a repeated STOP sends no second broadcast.
        if (state != PlaybackState.Stopped) setState(PlaybackState.Stopped);
        // stopSelf does not end the service while screens are bound to it, so a bound screen keeps
        // the playlist.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer == null) return;
        // Listeners are removed first so the released player calls back no more.
        mediaPlayer.setOnPreparedListener(null);
        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.setOnErrorListener(null);
        // stop is called only on a prepared player; an unprepared one is just released.
        if (prepared) mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps its own copy of the state, so whoever reads the playlist sees it.
        if (playlist != null) playlist.playerState = newState;
        updateNotification();
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // In the foreground while it prepares or plays; a paused item keeps its notification, a
    // stopped one takes it away.
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // stopForeground(true) also takes the notification away.
            stopForeground(true);
            foreground = false;
            return;
        }
        Intent screen = new Intent(this, Radio120876.class);
        // SINGLE_TOP reuses the radio screen when it is already on top; fromNotification marks
        // where the start came from.
        screen.putExtra("fromNotification", true);
        screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each update replace the extras of one and
        // the same pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setContentTitle(nowPlayingText)
                .setContentText(currentItem != null ? currentItem.description : "")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false)
                .build();
        // A paused item leaves the foreground but keeps its notification, which setOngoing(false)
        // lets the user swipe away.
        if (state == PlaybackState.Paused) {
            if (foreground) stopForeground(false);
            foreground = false;
            notificationManager.notify(R.id.audio_playback_notification, notification);
        } else {
            // startForeground with the same id again just updates the shown notification.
            startForeground(R.id.audio_playback_notification, notification);
            foreground = true;
        }
    }
}
