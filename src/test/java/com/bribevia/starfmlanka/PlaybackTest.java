/*
 * Drives the radio screen and AudioService together on a Host: each test launches the screen,
 * waits on the service's playback state through Host.waitFor, then taps rows, clicks controls or
 * fires player events, and checks both the service and the views. A StationServer on port 18620
 * runs for the life of each test, so the Host's media probe finds the stations' addresses
 * answering and lets their players play, while setOn(…, false) makes a station's address fail.
 * Every MediaPlayer created is recorded in players, so tests can count them and reach a given
 * player's shadow. The service is the Host's single instance, so the screen and the test see the
 * same object.
 */
package com.bribevia.starfmlanka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StationServer;

/** Playing, pausing, stopping and sharing a station from the radio screen, through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The address the first station plays from once the list is expanded; the played item, the
     * share text and the error text are compared against it.
     */
    private static final String CITY = "http://localhost:18620/stream";
    /**
     * A field initializer runs before setUp, so the Host is current and its media probe is
     * installed before any service or player exists.
     */
    private final Host host = new Host();
    /**
     * Filled in creation order by the create listener: index 0 is the first player the service
     * made, index 1 the next.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private StationServer stations;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Started before any screen, so the list expansion and the Host's probe find the stations
        // answering.
        stations = new StationServer(18620).start();
        // Each player the service creates is recorded, so a test can tell whether a tap reused the
        // playing player or made another.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Taken now, so the start intents and binds the screen makes later reach this same
        // instance.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port for the next test's server.
        stations.stop();
    }

    /** Opens the radio screen from its launcher entry, or with the given intent, and waits for its list. */
    private Radio120876 launch(Intent intent) {
        // A null intent takes the launcher path, which resolves the screen from the manifest;
        // otherwise the given intent is used as is.
        Radio120876 radio = (intent == null ? host.launch(Radio120876.class) : host.launch(Radio120876.class, intent)).get();
        // tapRow needs the adapter in place before it can find a row's view holder.
        host.waitFor("station list", () -> ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter() != null, 5000);
        return radio;
    }

    private void waitFor(AudioService.PlaybackState state) {
        // Polls the service's own state rather than the views, with up to 5 seconds of host steps.
        host.waitFor(state.name(), () -> service.getState() == state, 5000);
    }

    private void tapRow(Radio120876 radio, int position) {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        // The list gets an explicit 480 by 800 layout so its rows are bound to view holders; a
        // position with no holder would make the click below throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // One step hands the service any intents the tap started and runs the work posted to the
        // main looper.
        host.step();
    }

    private void click(Radio120876 radio, int id) {
        radio.findViewById(id).performClick();
        // The step passes on any service intents the click started before the test checks the
        // result.
        host.step();
    }

    private static String title(Radio120876 radio) {
        return ((TextView) radio.findViewById(R.id.track_title)).getText().toString();
    }

    private static boolean shown(Radio120876 radio, int id) {
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String share(Radio120876 radio) {
        shadowOf(radio).clickMenuItem(R.id.share);
        // The share must start its activity directly; the next started activity is taken and must
        // be a send.
        Intent send = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void firstStationPlaysByItselfAndATappedOneTakesOver() {
        // With no intent the screen starts the first station by itself, which the state wait
        // confirms.
        Radio120876 radio = launch(null);
        waitFor(AudioService.PlaybackState.Playing);
        assertEquals(CITY, service.getCurrentItem().uri);
        assertTrue(shown(radio, R.id.pause));
        assertFalse(shown(radio, R.id.play));
        assertEquals("City Radio", title(radio));
        // the foreground notification opens the screen again, marked as coming from it
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Radio120876.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Row 0 is the station already playing, so tapping it should leave playback as it is.
        tapRow(radio, 0);
        assertEquals("the station already playing goes on", 1, players.size());
        // Row 1 is the next station; the service moves the playlist index to 1 and plays it.
        tapRow(radio, 1);
        waitFor(AudioService.PlaybackState.Playing);
        assertEquals("Hill Radio", title(radio));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The playlist keeps a player state of its own, which must agree with the service's.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
        assertTrue(shown(radio, R.id.pause));
    }

    @Test
    public void pauseResumeAndStopFromTheControls() {
        Radio120876 radio = launch(null);
        waitFor(AudioService.PlaybackState.Playing);
        // Pausing also takes the service out of the foreground, which the shadow records as a
        // stopped foreground.
        click(radio, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(radio, R.id.play));
        assertFalse(shown(radio, R.id.pause));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Play after pause must resume the existing player, so the player count stays at one.
        click(radio, R.id.play);
        waitFor(AudioService.PlaybackState.Playing);
        assertEquals("the paused player resumes", 1, players.size());
        assertTrue(shown(radio, R.id.pause));

        // Stop resets two separate things: the service's position becomes -1 while the playlist
        // keeps index 0.
        click(radio, R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(radio, R.id.play));
        assertEquals("", title(radio));
        assertEquals(-1, service.getPosition());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aFinishedStationMovesOnThenPlaybackStopsAtTheEnd() {
        launch(null);
        waitFor(AudioService.PlaybackState.Playing);
        // Firing the first player's completion listener ends its stream; the service then moves on
        // to the next station with a second player.
        shadowOf(players.get(0)).invokeCompletionListener();
        waitFor(AudioService.PlaybackState.Playing);
        assertEquals("Hill Radio", service.getCurrentItem().title);
        // The second station is the last one, so its end stops playback instead of going on.
        shadowOf(players.get(1)).invokeCompletionListener();
        waitFor(AudioService.PlaybackState.Stopped);
    }

    @Test
    public void aStationThatFailsShowsThePlayersError() {
        // Station 0 is switched off, so the Host's probe gets no answer and schedules an IO error
        // 1 ms into playback.
        stations.setOn(0, false);
        Radio120876 radio = launch(null);
        // The error text names the failing address: "Failed to open " followed by CITY.
        host.waitFor("error text", () -> title(radio).equals("Failed to open " + CITY), 5000);
        assertTrue(service.isStopped());
        assertTrue(shown(radio, R.id.play));
    }

    @Test
    public void shareNamesWhatPlaysElseTheChosenStationElseTheApp() {
        // opened from the notification: nothing starts by itself, no station is chosen
        Radio120876 radio = launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), Radio120876.class)
                .putExtra("fromNotification", true));
        // 300 ms of steps give any playback a chance to start; none should.
        host.run(300);
        assertTrue(service.isStopped());
        // With nothing playing and no row chosen, the text names only the app.
        assertEquals("Listening to Radio", share(radio));

        tapRow(radio, 1);
        waitFor(AudioService.PlaybackState.Playing);
        // Once row 1 plays, the text names the station and its stream address.
        assertEquals("Listening to Hill Radio http://localhost:18621/stream", share(radio));

        click(radio, R.id.stop);
        // After stop, the last chosen station is still named.
        assertEquals("Listening to Hill Radio http://localhost:18621/stream", share(radio));
    }

    @Test
    public void aListExpandedAfterTheScreenClosedReachesTheService() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Radio120876> screen = host.launch(Radio120876.class);
        waitFor(AudioService.PlaybackState.Playing);
        // The first expansion must be saved before the refresh, or the status checks below would
        // see an earlier state.
        host.waitFor("the list saved", () -> Radio120876_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED, 10000);
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        host.step();
        // the screen closes once the manager works on the list, before it hears the result
        while (Radio120876_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED) Thread.yield();
        // The screen is torn down completely, so only the service is left to take the new list.
        screen.pause().stop().destroy();
        // A second request to station 1's playlist link shows the refresh expanded the list again;
        // the status back at SAVED shows it was written.
        host.waitFor("the list expanded again", () -> stations.requests(1, "/listen.pls") == 2
                && Radio120876_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED, 10000);
        // The service holds the refreshed two-station list and keeps its place at index 0.
        assertEquals(2, service.getPlaylist().size());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aPlayForAPlaylistNotInMemoryHasItLoadedFirst() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder saved = new Playlist.PlaylistBuilder("saved", "Saved");
        saved.addTracks(new String[]{CITY}, new String[]{"City Radio"}, new String[]{""}, new String[]{"STREAM"});
        // The playlist is written to a file for the manager to load; the service is told only its
        // id.
        new Playlist.PlaylistFile(saved.build()).save(app, "saved.json");
        // This load intent travels inside a PendingIntent, which the service can send when it
        // doesn't hold the playlist with the given id.
        Intent load = Radio120876_PlaylistManager.createLoadIntent(app, "saved.json");
        // Started through the application, so the Host hands it to the service on the first step
        // inside waitFor.
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra("com.example.starfmlanka.extra.TRACK_INDEX", 0)
                .putExtra("com.example.starfmlanka.extra.PLAYLIST_ID", "saved")
                .putExtra("com.example.starfmlanka.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        waitFor(AudioService.PlaybackState.Playing);
        // Both the playlist id and the item come from the saved file, so the service played the
        // loaded list.
        assertEquals("saved", service.getPlaylist().id);
        assertEquals(CITY, service.getCurrentItem().uri);
    }
}
