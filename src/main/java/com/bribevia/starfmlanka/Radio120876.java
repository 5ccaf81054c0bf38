/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService, with cached files handled by a bound AudioCacheService. onCreate builds
 * the playlist directly from string-array resources, or, when the playlist is expandable, asks
 * Radio120876_PlaylistManager to load or expand it, and the result returns as a local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * unbinds them, unregisters the receivers and saves an expandable playlist. AudioServiceReceiver
 * mirrors playback state into the controls, while context-menu group ids route to sharing,
 * caching, ringtone setting behind a two-step permission flow, and a track-info dialog filled by a
 * background task. Track-info fields and status flags go into the saved-instance bundle so dialogs
 * and titles survive recreation.
 */
package com.bribevia.starfmlanka;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * The activity is itself the click listener for the transport buttons and the item-click and
 * context-menu listener handed to PlaylistAdapter, so list taps and control taps both end up in
 * the methods of this class.
 */
public class Radio120876 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,  PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource rather than
        // code, so the parent list can change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means no theme has been chosen yet; onCreate then falls back to ResourceHelper's default,
     * and the share actions use it to look up the station label when no track text is available.
     */
    int themeResId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart, so a preference change made elsewhere is
     * picked up when the activity comes back to the foreground.
     */
    private PlaybackSource sourceMode = PlaybackSource.STREAM;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Created lazily by showToast and reused afterwards, so a new shuffle or repeat message
     * replaces the text of the one toast instead of stacking a second toast behind it.
     */
    private Toast toast = null;
    /**
     * Starting value for the control tint; applyColorTheme overwrites it during onCreate, and
     * again whenever onToolbarSwatchReady reports a title colour.
     */
    private int iconColor = -536870913;
    private int tintedColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady receives a colour other than -1; it then also becomes the
     * background of the music controls bar.
     */
    private int toolbarColor;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * serviceBinding turns true as soon as bindService is requested and serviceBound only once the
     * connection callback runs; checking both in onStart stops a second bind while the first is
     * still pending, and onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Each receiver field is null exactly while it is unregistered: onStart creates and registers
     * it, onStop unregisters it and sets it back to null, so the null checks keep registrations
     * from doubling.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches for the context menu; with the values here only the share entry is added,
     * and onContextItemSelected checks the same flags again before acting on groups 1 to 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInOptionsMenu = true;

    /**
     * Inflated by onCreateDialog for the track-info dialog; refreshTrackInfo fills it and
     * onSaveInstanceState reads its scroll view, so it must exist before either of those can do
     * anything.
     */
    private View trackInfoView;

    /**
     * Text shown in the track-info dialog; onTrackInfoLoaded sets these, and they are written to
     * and restored from the instance bundle so a rotated dialog can be rebuilt without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched while the progress dialog is up; a non-null
     * value is saved under "GettingTrackInfo", and finding it on restore makes onCreate treat the
     * dialog as still pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled and in onDestroy;
     * onTrackInfoLoaded and the asset failure path set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URI of the last stream whose status request reported a response code other than
     * HTTP_OK; isNewLastBad compares against it so that stream is not queried again, and a code of
     * -1 overwrites it.
     */
    volatile String lastBadHtml;

    /**
     * Vertical scroll offset of the track-info text, captured in onSaveInstanceState and applied
     * by refreshTrackInfo after layout; onTrackInfoLoaded resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation; the receivers compare it with the no_track string.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is available.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh menu item stays in the options menu; onCreate sets it only for an
     * expandable playlist, and otherwise the item is removed.
     */
    private boolean needRefreshAction;

    private static boolean isFirstStart = true;

    private boolean indicatorVisible = false;
    private Playlist playlist;
    /**
     * An expandable playlist is loaded or expanded by the playlist manager service and saved in
     * onStop; a non-expandable one is built in onCreate straight from resources.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it is cleared as soon as
     * an autoplay attempt is made, so track 0 is started at most once per launch.
     */
    private boolean shouldAutoPlay;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheApi audioCacheApi;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Ids for the managed dialogs built in onCreateDialog; showingTrackInfo tracks whether the
     * DIALOG_TRACK_INFO dialog is up.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    boolean showingTrackInfo;

    /**
     * Created while the activity is constructed, so it posts to the main thread; onTrackInfoLoaded
     * relies on it to touch dialogs from a task callback.
     */
    private final Handler handler = new Handler();

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Kept across the rationale dialog, the system settings screen and the permission request: the
     * request code is 1, 2 or 3 for ringtone, notification and alarm, the item id is the playlist
     * position, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private int displayRotation = -1;
    /**
     * Read from the "AutoPlayTrack" intent extra; -1 means no particular track was requested, and
     * it is reset to -1 once an attempt to play it has been made.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int titleTextColor) {
        // -1 stands for "no colour", in which case the bar background is left as it is and only
        // the text and icon colours are applied.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(titleTextColor);
    }

    /**
     * With -1 the icon colour is taken from the text colour of the toolbar theme, otherwise the
     * given title colour is used; tintedColor is derived from it, but only iconColor is applied to
     * the views below.
     */
    private void applyColorTheme(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            // A theme attribute that resolves to 0 means no toolbar theme, in which case iconColor
            // keeps whatever value it had before.
            if (toolbarThemeResId != 0) iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
        } else {
            iconColor = titleTextColor;
        }
        tintedColor = iconColor;
        int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), iconColor);
        ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView imageStop = (ImageView) findViewById(R.id.stop);
        if (imageStop != null) {
            imageStop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventPrefix() {
        // Lower-cases the literal, so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio120876_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio120876_activity_title);
        // The stub is replaced with the radio_controls layout; setInflatedId(-1) leaves the
        // inflated root with the id from that layout rather than the stub's id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The button fields are looked up only when still null, and each listener is set only when
        // the view exists in the inflated layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that item changes do not change its own size, so adapter updates skip
        // a full relayout of the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeResId == -1) themeResId = ResourceHelper.getDefaultResId(this);
        // Becomes true when a track-info dialog was showing or a fetch was pending, either from
        // this instance or from the restored bundle; it decides below whether a cached playlist
        // may be reused.
        boolean restoredShowingTrackInfo = showingTrackInfo;
        // A missing bundle means a fresh start, so every saved field keeps its default and
        // autoplay stays possible.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredShowingTrackInfo = restoredShowingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title at once keeps the last status visible before the services
            // reconnect and send new text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a fresh launch; a restored instance or one opened from the notification
        // keeps whatever the service is already doing.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, nothing new is started; its broadcast
        // will deliver the playlist later.
        if (!Radio120876_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (!playlistIsExpandable) {
                // Builds the whole playlist synchronously from four parallel resource arrays. They
                // must all be present and the same length; if, for example, there are 3 file paths
                // but 2 titles, items stays null and the playlist is still finished with a
                // timestamp and no items.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio120876/radio_playlist_0";
                playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.RUNNING;
                Resources resources = getResources();
                String[] filePaths = resources.getStringArray(R.array.Radio120876_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Radio120876_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Radio120876_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Radio120876_track_types);
                playlistBuilder.items = null;
                playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.RUNNING;
                buildItems:
                {
                    if (filePaths != null && trackTitles != null && trackDescriptions != null && trackTypes != null && filePaths.length == trackTitles.length && filePaths.length == trackDescriptions.length && filePaths.length == trackTypes.length) {
                        int size = filePaths.length;
                        playlistBuilder.items = new ArrayList<>(size);
                        for (int i = 0; i < size; i++) {
                            // a cancelled build leaves the timestamp and state untouched
                            if (playlistBuilder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) break buildItems;
                            String fromUri = filePaths[i];
                            // Enum valueOf throws IllegalArgumentException if a track type string
                            // does not match a constant name exactly.
                            AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(trackTypes[i]);
                            AudioItem.AudioItemBuilder audioItemBuilder = new AudioItem.AudioItemBuilder();
                            audioItemBuilder.uri = fromUri;
                            audioItemBuilder.title = trackTitles[i];
                            audioItemBuilder.description = trackDescriptions[i];
                            audioItemBuilder.type = type;
                            AudioItem audioItem = audioItemBuilder.build();
                            playlistBuilder.items.add(audioItem);
                        }
                    }
                    playlistBuilder.createdAt = System.currentTimeMillis();
                    playlistBuilder.buildState = Playlist.PlaylistBuilder.BuildState.DONE;
                }
                // The same path, load mode, repeat mode and id are set here as in expandPlaylist,
                // so both routes produce a playlist with the activity's class name as its id.
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.playbackOrder = getPlaybackMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                // Installs or updates the adapter and restores the saved scroll position; autoplay
                // only happens here if the audio service is already bound.
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                // Loading with a maximum age of 0 forces a reload when a track-info dialog is
                // showing or pending. Otherwise a saved copy up to one day old is accepted.
                loadPlaylist(restoredShowingTrackInfo || showingTrackInfo ? 0 : AlarmManager.INTERVAL_DAY);
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment: both fields take the expandable flag, and only on a fresh
                // start, since a restored bundle already supplied them.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this);
            }
            // Keeps the refresh spinner in step with a background expansion that was already
            // running before this instance was created.
            if (Radio120876_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // Passing -1 makes applyColorTheme derive the icon colour from the toolbar theme, so the
        // controls are tinted before any swatch arrives.
        applyColorTheme(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        sourceMode = PodcastPreferences.getPlaybackSource(this);
        // Both flags must be false so a bind still pending from playTrack or an earlier onStart is
        // not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.example.starfmlanka.audio.action.START", null, this, AudioService.class);
            // Stamps the same player type value 3 that the activity also assigns to
            // audioService.playerType elsewhere.
            intent.putExtra("com.example.starfmlanka.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service connection triggers a CacheSyncTask on every connect, so each onStart
        // reconciles cache states with the files on disk.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // All receivers go through LocalBroadcastManager, so they only hear broadcasts sent
            // inside this app's process.
            IntentFilter audioFilter = new IntentFilter("com.example.starfmlanka.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.example.starfmlanka.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.example.starfmlanka.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.example.starfmlanka.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.example.starfmlanka.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.example.starfmlanka.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.example.starfmlanka.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, audioFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, audioFilter);
            }
        }
        // Returns at once until the audio service is bound; the connection callback calls it
        // again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status starts a new
        // expansion, and a SAVED one reloads the saved copy if it is no older than a day.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio120876_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the list position on every pause lets restoreListPosition return to the same
        // first row after the activity is rebuilt.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding; in the expanding case the
        // manager saves by itself because expandPlaylist asks it to.
        if (playlistIsExpandable && !Radio120876_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads this activity's fields and the cache service, so it is cancelled
        // before those services are unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing both binding flags lets the next onStart bind again; audioService itself is
        // only cleared in onDestroy.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views forces fresh lookups; with trackTitleView null, the next
        // updateControls also rewrites the now-playing title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps a late result from trying to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is only written when present, so on restore a missing key gives back
        // null and no fetch is treated as pending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is visible; otherwise the last
        // stored value is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist with no items, carrying only path, modes and id, plus the
     * resource ids of the four track arrays, and asks it to save after expanding. The finished
     * list returns through the PLAYLIST_EXPANDED broadcast, which also stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.starfmlanka.Radio120876.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio120876_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio120876/radio_playlist_0";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playbackOrder = getPlaybackMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio120876_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.example.starfmlanka.PlaylistManager.extra.FILES_RES_ID", R.array.Radio120876_track_files);
        intent.putExtra("com.example.starfmlanka.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio120876_track_titles);
        intent.putExtra("com.example.starfmlanka.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio120876_track_descriptions);
        intent.putExtra("com.example.starfmlanka.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio120876_track_types);
        intent.putExtra("com.example.starfmlanka.PlaylistManager.extra.FILENAME", "Radio120876_playlist.json");
        intent.putExtra("com.example.starfmlanka.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing one,
     * then restores the list position. Autoplay runs only when both the playlist and the audio
     * service are present; onServiceConnected repeats the same check for the case where the
     * service binds later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist == null || audioService == null) return;
        // An explicit track wins over plain autoplay: for example with autoPlayTrackIndex 2, track
        // 2 starts if the service is free, then both the index and shouldAutoPlay are cleared, so
        // track 0 is not also started.
        if (autoPlayTrackIndex >= 0) {
            if (isServiceFree()) playTrack(autoPlayTrackIndex);
            autoPlayTrackIndex = -1;
        } else {
            if (!shouldAutoPlay) return;
            if (isServiceFree()) playTrack(0);
        }
        shouldAutoPlay = false;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's no-position value, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Playback is only started when the service is stopped, or paused on some other playlist. A
     * track playing, or paused, from this playlist is not restarted.
     */
    private boolean isServiceFree() {
        return audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
    }

    /**
     * Moves the playlist's current index, looks up the item through the adapter, hands the
     * playlist to the service and starts it with the play action and the index. Nothing happens
     * when the adapter has no item at that position or the service is not bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRemotePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.starfmlanka.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateControls refresh the now-playing
            // text for the new track.
            trackTitleView = null;
            // startService with the play action already starts playback; binding here only
            // restores the connection so the controls can follow along.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * A named preferences file shared with other audio screens, unlike getPreferences, which is
     * private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.example.starfmlanka.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to the shown playlist and to the REPEAT_MODE preference;
     * commit writes synchronously, and a toast appears only for a non-empty message.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String statusMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMsg != null && statusMsg.length() > 0) showToast(statusMsg);
    }

    /**
     * The service's playlist object is updated separately because it can differ from the one shown
     * here; the order is then stored under PLAYLIST_MODE.
     */
    private void applyPlaybackMode(Playlist.PlaybackOrder playbackOrder, String statusMsg) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (statusMsg != null && statusMsg.length() > 0) showToast(statusMsg);
    }

    private Playlist.PlaybackOrder getPlaybackMode() {
        // The order of the playlist shown, else of the service's, else SEQUENTIAL.
        Playlist.PlaybackOrder playbackOrder;
        if (playlist != null) playbackOrder = playlist.playbackOrder;
        else if (audioService != null) playbackOrder = audioService.getPlaybackOrder();
        else playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        return playbackOrder;
    }

    /**
     * Reads the row saved by saveListState from this activity's own preferences, defaulting to 0,
     * the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // When no row is fully visible, for example on an empty list, the position falls back
            // to 0 rather than storing NO_POSITION.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // Player state and current track are stored next to the list position so
                        // both are written in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar with its own icon when shareInOptionsMenu is set, and
        // removed from the menu otherwise.
        if (shareInOptionsMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus a shareable URI, then the
                // playlist's current item, and finally the station label from themeResId.
                String shareText = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null && nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUriShareable()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = buildTrackInfoText(playlist.getCurrentItem());
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ResourceHelper.getLabel(this, themeResId));
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // handled stays false for the shuffle items, so after changing the order the item is
            // also passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                applyPlaybackMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                applyPlaybackMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items are only handled when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Check whether playlist is current in <code>AudioService</code>
     *
     * @return true if this is the current playlist
     */
    private boolean isPlayingPlaylist() {
        // True only when both sides exist and the service's playlist counts as the same playlist
        // as the one shown; most control updates are gated on this.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the list position, which
     * onContextItemSelected reads back; the track-info entry is added only when the position holds
     * an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; notification and alarm sounds only need
            // their switches.
            if (ringtoneEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no list position, so the item goes straight to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Ringtone, notification and alarm share one flow: the write-settings
                    // permission first, then storage permission, then setAsRingtone with the
                    // matching RingtoneManager type.
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        checkStoragePermissionAndSet(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            // Builds share text for the chosen position rather than the current track, with the
            // station label as fallback.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem itemReference = playlist.getItem(itemId);
                        if (itemReference != null) {
                            String shareText = buildTrackInfoText(itemReference);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ResourceHelper.getLabel(this, themeResId));
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) startActivity(sendIntent);
                }
                break;
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem itemReference = playlist.getItem(itemId);
                    if (itemReference != null) {
                        pendingTrackItem = itemReference;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Queues a download that then starts playback of this item. The play intent carries
            // the index, playlist id, manager prefix and a pending load intent for the saved
            // playlist file; separate IdGenerator request codes keep the two PendingIntents from
            // being matched to, and replaced by, existing ones.
            case 11:
                if (playlist != null) {
                    AudioItem itemReference = playlist.getItem(itemId);
                    if (itemReference != null && itemReference.isDownloadable() && !itemReference.type.isStream()) {
                        int randomId = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = itemReference.title;
                        Intent playIntent = new Intent("com.example.starfmlanka.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.example.starfmlanka.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.example.starfmlanka.extra.PLAYER_TYPE", 3);
                        if (itemPlaylist != null) playIntent.putExtra("com.example.starfmlanka.extra.PLAYLIST_ID", itemPlaylist.id);
                        playIntent.putExtra("com.example.starfmlanka.extra.PLAYLIST_MANAGER_PREFIX", Radio120876_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) playIntent.putExtra("com.example.starfmlanka.extra.TITLE", itemTitle);
                        Intent loadIntent = Radio120876_PlaylistManager.createLoadIntent(this, "Radio120876_playlist.json");
                        playIntent.putExtra("com.example.starfmlanka.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, randomId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the same request goes through an intent that starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(itemReference.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.bribevia.starfmlanka.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bribevia.starfmlanka.extra.FROM_URI", itemReference.uri);
                                intent.putExtra("com.bribevia.starfmlanka.extra.AUTOPLAY", true);
                                intent.putExtra("com.bribevia.starfmlanka.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without autoplay; only downloadable items that are not streams
            // qualify, the same rule as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem itemReference = playlist.getItem(itemId);
                    if (itemReference != null && itemReference.isDownloadable() && !itemReference.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(itemReference.uri);
                        } else {
                            Intent intent = new Intent("com.bribevia.starfmlanka.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bribevia.starfmlanka.extra.FROM_URI", itemReference.uri);
                            intent.putExtra("com.bribevia.starfmlanka.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancellation needs the bound cache service, because the item's state and current
            // cache file come from its fields.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemReference = playlist.getItem(itemId);
                    if (itemReference != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String fromUri = itemReference.uri;
                        if (cacheService.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.CacheState cacheState = cacheService.cache.getState(fromUri);
                            // only queued or running downloads can be cancelled
                            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                                Intent intent = new Intent("com.bribevia.starfmlanka.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.bribevia.starfmlanka.extra.FROM_URI", fromUri);
                                intent.putExtra("com.bribevia.starfmlanka.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.bribevia.starfmlanka.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen position through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop only act when the chosen position is the service's current track in
            // this playlist; otherwise the item is consumed without effect.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setRemotePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setRemotePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the stored playback position of the item to 0, first stopping playback when
            // it is the track playing now; the list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setRemotePlayback(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem itemReference = playlist.getItem(itemId);
                    if (itemReference != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(itemReference.uri);
                        } else {
                            Intent intent = new Intent("com.bribevia.starfmlanka.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bribevia.starfmlanka.extra.FROM_URI", itemReference.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Every handled group returns true below; unknown groups are left to the superclass.
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Stores the pending action first so it survives the dialog and the permission request. The
     * request code passed to requestPermissions is the type code 1, 2 or 3, which
     * onRequestPermissionsResult maps back; when permission is already held the ringtone is set at
     * once and the pending values are cleared.
     */
    private void checkStoragePermissionAndSet(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode at click time, the value stored
                                        // when this dialog was shown.
                                        ActivityCompat.requestPermissions(Radio120876.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback state off
     * the main thread, returning a Boolean that tells onPostExecute whether to redraw the list. It
     * reads the activity and its services through the activity field, so that field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio120876 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;
            // Without a playlist or cache service there is nothing to compare, and false means no
            // redraw.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }
            String state = Environment.getExternalStorageState();
            // Read-only storage still counts, since only the existence of each cached file is
            // checked.
            boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // currentItem is the service's item only when the service plays this playlist, so
                // matches against other playlists' tracks cannot occur.
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        // URIs are normalized and compared ignoring case, so small spelling
                        // differences in the same address still count as the same item.
                        boolean isSameItem = (audioItem.uri != null && currentItem != null && currentItem.uri != null) ?
                                AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(currentItem.uri)) : false;
                        if (activity.audioCacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // The downloaded flag is cleared when the file name is empty, storage
                            // is unavailable or the file no longer exists.
                            if (cacheItem.downloaded) {
                                boolean isCached = externalStorageAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(fromUri))).exists();
                                if (!isCached) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = externalStorageAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(fromUri))).exists();
                                if (isCached)
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                else
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                dataChanged = true;
                            }
                            CacheItem.CacheState cachedState = cacheItem.state;
                            // Queued entries start downloading only when NetworkChecker allows it
                            // and the item is downloadable and not a stream.
                            if (downloadAllowed && cachedState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !isSameItem) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged otherwise.
                        if (samePlaylist && isSameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else {
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        if (activity.audioCacheService.isInCache(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                boolean isCached = externalStorageAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(fromUri))).exists();
                                if (!isCached)
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                else
                                    continue;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = externalStorageAvailable && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(fromUri))).exists();
                                if (isCached)
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                else
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            } else {
                                continue;
                            }
                            dataChanged = true;
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dataChanged = (Boolean) result;
            // A cancelled task or one that changed nothing leaves the list alone.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Below API 23 the permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        else return true;
    }

    /**
     * Remembers the pending action and, after the user agrees, opens the system page for this
     * app's write-settings permission; the outcome returns through onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.example.starfmlanka"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * with back or outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                        DialogInterface.OnClickListener clickListener,
                                        DialogInterface.OnCancelListener cancelListener) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty results array, as when the request is interrupted, is treated as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            } case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            } case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            } default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending values are cleared whatever the outcome, so a later request starts from nothing.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Broadcasts are ignored entirely unless the service is playing this activity's playlist, so
     * another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.example.starfmlanka.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.starfmlanka.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.example.starfmlanka.extra.STATE");
                intent.getIntExtra("com.example.starfmlanka.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the state extra is missing or not one of the
                // PlaybackState names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateValue);
                switch (playbackState) {
                    // Stopped resets the seek bar and time, shows the play button, stops blinking
                    // with the time left visible, and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (indicatorBlinker != null && timeCurrentView != null) {
                            ProgressBlinker progressBlinker = indicatorBlinker;
                            progressBlinker.handler.removeCallbacks(progressBlinker.task);
                            progressBlinker.running = false;
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        if (indicatorBlinker != null && timeCurrentView != null) {
                            ProgressBlinker progressBlinker = indicatorBlinker;
                            progressBlinker.handler.removeCallbacks(progressBlinker.task);
                            progressBlinker.running = false;
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts blinking the elapsed time; the running flag keeps a second
                    // pause from posting the task twice.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (indicatorBlinker != null) {
                            ProgressBlinker progressBlinker = indicatorBlinker;
                            if (!progressBlinker.running) {
                                progressBlinker.handler.postDelayed(progressBlinker.task, progressBlinker.interval);
                                progressBlinker.running = true;
                            }
                        }
                        break;
                    // Preparing shows the new track's text and the pause button straight away and
                    // resets position and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (indicatorBlinker != null && timeCurrentView != null) {
                            ProgressBlinker progressBlinker = indicatorBlinker;
                            progressBlinker.handler.removeCallbacks(progressBlinker.task);
                            progressBlinker.running = false;
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so per-row playback state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.starfmlanka.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated even when the seek bar was never looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.starfmlanka.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.example.starfmlanka.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.starfmlanka.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track.
                String nowPlayingText = intent.getStringExtra("com.example.starfmlanka.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.example.starfmlanka.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.example.starfmlanka.extra.ERROR_MESSAGE");
                if (errorMsg != null) setTrackTitle(errorMsg);
            }
        }
    }

    /**
     * Adopts playlists delivered by the manager: loaded or expanded playlists replace the shown
     * one, keep the current playback order with repeat reset to OFF, and are handed to the service
     * when it had no playlist or the same one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one.
                boolean servicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackMode();
                Playlist newPlaylist = Radio120876_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The freshly loaded playlist is saved at once, which also refreshes its copy
                    // in the manager.
                    savePlaylist();
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    // A service already paused on this playlist gets the blinking time, as it
                    // would after a Paused broadcast.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (indicatorBlinker != null) {
                            ProgressBlinker progressBlinker = indicatorBlinker;
                            if (!progressBlinker.running) {
                                progressBlinker.handler.postDelayed(progressBlinker.task, progressBlinker.interval);
                                progressBlinker.running = true;
                            }
                        }
                    }
                }
            } else if ("com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the activity falls back to expanding it from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded branch but without saving here, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean servicePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaybackMode();
                Playlist newPlaylist = Radio120876_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.starfmlanka.Radio120876.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.starfmlanka.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error stops the spinner; load and save errors change
                    // nothing on screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.starfmlanka.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.starfmlanka.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Carries the service's current track and state over to a freshly loaded playlist
     * and hands that playlist to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Carries the service's current track and state over to newPlaylist. When the service's
        // playlist is a different object from playlist, it must still count as the same playlist
        // or nothing is handed over. The index is taken from the service's playlist when that
        // index still holds the service's current item; otherwise newPlaylist is searched by item
        // equality, then by URI ignoring case.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initDefaults();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service's playlist points at index 4 but its item there
                    // is not the item being played, the search below looks for that item in the
                    // new list and may find it at index 2.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is not valid for the new playlist, including -1 when no match
                    // was found, leaves its own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service state means list rows draw play or pause marks correctly
                // before the next broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE means
        // no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a stream, and a ringtone request has telephony; only then does
     * SetRingtoneService get the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int setTypeValue) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(setTypeValue)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && setTypeValue == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.starfmlanka.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.example.starfmlanka.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.starfmlanka.SetRingtoneService.RINGTONE_TYPE", setTypeValue);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(setTypeValue)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            // Only the three RingtoneManager types have labels; the shown callers pass no others.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Can be reached from a task callback, so fields are cleared at once but dialog work is posted
     * to the main thread. With status, the title gets a blank line and the stream title appended,
     * for example "A" and "B" give "A", newline, newline, "B", and the listener and bitrate lines
     * fill trackInfoShoutcast.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final StreamStatus streamStatus) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if (streamStatus == null || streamStatus == StreamStatus.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (streamStatus.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + streamStatus.getTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = getString(streamStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, streamStatus.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, streamStatus.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, streamStatus.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once per id and reused, so per-show content goes in
     * onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo so the dialog is not marked as
                        // open in the next saved state.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item so onTrackInfoLoaded is not expected.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Each time the progress dialog is shown, a fetch for pendingTrackItem starts here, and the
     * dialog goes away in onTrackInfoLoaded or on failure.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                refreshTrackInfo();
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        // A stream whose URI matches lastBadHtml is not queried again; the dialog
                        // opens at once with empty status.
                        if (isNewLastBad(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            TrackInfoHandler trackInfoHandler = new TrackInfoHandler() {
                                @Override
                                public final void onResult(StreamStatus streamStatus) {
                                    onTrackInfoLoaded(audioItem, streamStatus);
                                }

                                @Override
                                public final void setResponseCode(int responseCode) {
                                    // A code of -1 overwrites lastBadHtml, and any code other than
                                    // HTTP_OK records this stream's URI so the next request for it
                                    // is skipped.
                                    if (responseCode == -1) {
                                        lastBadHtml = "";
                                    } else if (responseCode != HttpURLConnection.HTTP_OK) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                }
                            };
                            CallbackTask streamInfoTask = new CallbackTask(trackInfoHandler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else onTrackInfoLoaded(audioItem, StreamStatus.empty());
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoHandler trackInfoHandler = new TrackInfoHandler() {
                            @Override
                            public final void onResult(StreamStatus streamStatus) {
                                onTrackInfoLoaded(audioItem, streamStatus);
                            }

                            @Override
                            public final void setResponseCode(int responseCode) {
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoHandler);
                            trackInfoTask = assetInfoTask;
                            try {
                                String resourceId = audioItem.uri;
                                String playlistFolder = playlist.folder;
                                String fullPath = resourceId;
                                // Asset paths are joined with the playlist folder when one is set,
                                // for example folder "radio" and uri "a.mp3" give "radio/a.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder)) fullPath = playlistFolder + "/" + resourceId;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // Removal is posted so it runs after onPrepareDialog has returned
                                // rather than in the middle of preparing the same dialog.
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoHandler);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                break;
        }
    }

    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Does nothing unless the dialog is marked showing and its view exists. Each section, with its
     * heading and divider, is shown only when its text is non-empty, and the title falls back to
     * track_has_no_title.
     */
    void refreshTrackInfo() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) titleText.setText(trackInfoTitle);
                else titleText.setText(getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it happens after the new description text has
                        // been laid out; scrolling earlier could stop short of trackInfoScrollY.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewLastBad(String newHtml) {
        // A null URI is never new; any other URI is new unless it equals the last recorded bad
        // one.
        boolean isNew = newHtml != null && !newHtml.equals(lastBadHtml);
        return isNew;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // On return from the settings screen the flow continues to the storage step only
                // if the permission was granted and an action is still pending.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1)
                        checkStoragePermissionAndSet(pendingRequestCode, pendingItemId);
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands the playlist to the service and starts the current index, or 0 when no
        // playlist exists.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.starfmlanka.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.starfmlanka.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go through the service;
            // otherwise only the playlist's pointer moves and the list is redrawn.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE from the current order as
            // getPlaybackMode reports it.
            if (getPlaybackMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                applyPlaybackMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyPlaybackMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS, then OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Without a refresh menu item the request is remembered in startProgressPending and replayed
     * by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Each run flips the elapsed-time view between visible and invisible; callers post it through
     * the blinker's handler and use its running flag so it is scheduled only once.
     */
    private ProgressBlinker indicatorBlinker = new ProgressBlinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (indicatorVisible) timeCurrentView.setVisibility(View.VISIBLE);
                else timeCurrentView.setVisibility(View.INVISIBLE);
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Refreshes the title, elapsed time and play or pause button, but only while the service is
     * bound and playing this playlist; while playing it schedules progressUpdater after 1000 ms.
     */
    void updateControls() {
        if (audioService == null || !isPlayingPlaylist()) return;
        if (audioService.hasActiveTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                setTimeText(TimeFormatter.format(currentPosition));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager rejects a saved copy older than maxAgeMilliseconds, in which case the
     * PLAYLIST_NOT_LOADED broadcast leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.example.starfmlanka.Radio120876.PlaylistManager.action.LOAD", null, this, Radio120876_PlaylistManager.class);
        intent.putExtra("com.example.starfmlanka.PlaylistManager.extra.FILENAME", "Radio120876_playlist.json");
        intent.putExtra("com.example.starfmlanka.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static current playlist, which must be set
     * before the SAVE intent runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.starfmlanka.Radio120876.PlaylistManager.action.SAVE", null, this, Radio120876_PlaylistManager.class);
        intent.putExtra("com.example.starfmlanka.PlaylistManager.extra.FILENAME", "Radio120876_playlist.json");
        Radio120876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reposts itself every 1000 ms while the service is playing and stops once it is not; a
     * position of -1 shows "0:00". It prefers the seek bar when present and otherwise updates only
     * the time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int currentPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only while playing this playlist; in every other case the play
        // button is shown.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored, so the repeat and shuffle helpers can pass null for
        // a silent change.
        if (message == null || message.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String titleText) {
        // The text is recorded before the view lookup so it is saved and restored even when the
        // title view is missing.
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Formats the title with the non-empty fields among artist, album and year in brackets, for
     * example title "T", artist "A" and album "B" give "T (A, B)", then adds a shareable URI. With
     * no title the URI alone is used, and the result is wrapped in the listening_to string.
     */
    private String buildTrackInfoText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean usableArtist = trackArtist != null && trackArtist.length() > 0;
                boolean usableAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean usableYear = trackYear != null && trackYear.length() > 0;
                if (usableArtist || usableAlbum || usableYear) {
                    s = trackTitle + " (";
                    if (usableArtist) {
                        s += trackArtist;
                        if (usableAlbum) {
                            s += ", " + trackAlbum;
                        }
                        if (usableYear) {
                            s += ", " + trackYear;
                        }
                    } else if (usableAlbum) {
                        s += trackAlbum;
                        if (usableYear) {
                            s += ", " + trackYear;
                        }
                    } else if (usableYear) {
                        s += trackYear;
                    }
                    s += ")";
                } else {
                    s = trackTitle;
                }
                if (audioItem.isUriShareable()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            } else {
                String audioUri = audioItem.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * On connect: refresh the controls, start blinking if paused on this playlist, adopt the
     * service's playlist when it has items and is the same playlist or else hand ours over, and
     * finally run any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (indicatorBlinker != null) {
                    ProgressBlinker progressBlinker = indicatorBlinker;
                    if (!progressBlinker.running) {
                        progressBlinker.handler.postDelayed(progressBlinker.task, progressBlinker.interval);
                        progressBlinker.running = true;
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Adopting the service's own object shares its current index and state with the
                // list, instead of keeping a separate copy.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setRemotePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRemotePlayback(false);
                }
                if (autoPlayTrackIndex >= 0) {
                    if (isServiceFree()) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (isServiceFree()) playTrack(0);
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Makes the service work on "audio_cache.dat", saving and closing any other cache file first,
     * then merges the per-activity file "Radio120876_cache.dat" into it unless earlier marked not
     * found, and starts a new CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService cacheService = audioCacheService;
            // switch the service to this activity's cache file, saving the one it had open
            if (cacheService.cache != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                    if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                        cacheService.openCache("audio_cache.dat", true);
                    } else {
                        cacheService.saveCache(cacheService.currentFile);
                        cacheService.closeCache(cacheService.currentFile);
                        cacheService.openCache("audio_cache.dat", false);
                    }
                }
            } else {
                cacheService.openCache("audio_cache.dat", false);
            }
            boolean notFound = false;
            SharedPreferences prefs = cacheService.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                // A flag stored in the service's preferences records that this file was missing,
                // so the merge is not attempted again.
                notFound = prefs.getBoolean("notfound_".concat("Radio120876_cache.dat"), false);
            }
            if (!notFound && !"Radio120876_cache.dat".equals(cacheService.currentFile)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.bribevia.starfmlanka.extra.FILENAME", "Radio120876_cache.dat");
                intent.putExtra("com.bribevia.starfmlanka.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A new task is created on each connection, since an AsyncTask can only be executed
            // once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio120876.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheApi = null;
        }
    };
}
