/*
 * Drives the track-info dialog of Radio120876 through a Host, with a local StationServer standing
 * in for the stations, and checks StreamStatus.parse directly. Each dialog test launches the
 * screen, waits until the list holds two station rows, then long-presses a row, picks the first
 * menu item and waits until dialog 2 shows; the dialog's text views are read back, and a hidden
 * view counts as empty.
 */
package com.bribevia.starfmlanka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Built as a field, so JUnit makes a fresh Host for each test; it clears broadcast receivers
     * and installs the media probe before anything launches.
     */
    private final Host host = new Host();
    private StationServer stations;

    @Before
    public void startStations() throws Exception {
        stations = new StationServer(18620).start();
    }

    @After
    public void stopStations() {
        stations.stop();
    }

    @Test
    public void longPressTrackInfoShowsWhatTheStationReportsForTheOpenConnections() throws Exception {
        Radio120876 radio = launchWithTwoStations();
        try (InputStream first = new URL("http://localhost:18621/stream").openStream();
             InputStream second = new URL("http://localhost:18621/stream").openStream()) {
            // Reading a byte makes each connection a live listener when the status page is read;
            // the expected "Listeners: 2" counts these two.
            first.read();
            second.read();
            Dialog dialog = askTrackInfo(radio, 1);
            assertEquals("Hill Radio\n\nSongs of the Hills, Part 2", text(dialog, R.id.title_text));
            assertEquals("Status: online\nListeners: 2 (1 unique)\nPeak listeners: 2\nMax listeners: 50\nBitrate: 64 kbps",
                    text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void aStationThatAnsweredBadlyGetsThePlainDialogAndIsNotAskedAgain() {
        Radio120876 radio = launchWithTwoStations();
        // Station 1 now answers badly, so its status page can't fill the dialog.
        stations.setOn(1, false);
        Dialog dialog = askTrackInfo(radio, 1);
        assertEquals("Hill Radio", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals(1, stations.requests(1, "/7.html"));
        dialog.dismiss();
        askTrackInfo(radio, 1);
        // Still one request: the second ask reuses what the first learned instead of reading
        // /7.html again.
        assertEquals(1, stations.requests(1, "/7.html"));
    }

    @Test
    public void statusPageIsReadOnlyWhenAllSevenFieldsAreThere() {
        // The split limit of 7 keeps "Rock, Paper, Scissors" whole as the seventh field, commas
        // included.
        StreamStatus status = StreamStatus.parse("<html><body>3,1,5,100,2,128,Rock, Paper, Scissors</body></html>");
        assertEquals("3 1 5 100 2 128 Rock, Paper, Scissors", status.currentListeners + " " + status.online + " " + status.peakListeners + " "
                + status.maxListeners + " " + status.uniqueListeners + " " + status.bitrate + " " + status.getTitle());
        // Only four fields, fewer than seven, so parse returns the shared empty status.
        assertSame(StreamStatus.empty(), StreamStatus.parse("<html><body>3,1,5,100</body></html>"));
        // "five" fails parseInt, so the whole page is rejected.
        assertSame(StreamStatus.empty(), StreamStatus.parse("<html><body>3,1,five,100,2,128,Song</body></html>"));
    }

    private Radio120876 launchWithTwoStations() {
        Radio120876 radio = host.launch(Radio120876.class).get();
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        host.waitFor("the stations", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2, 10000);
        return radio;
    }

    /** Long-presses a station's row, chooses "Track info" and waits for the track-info dialog. */
    private Dialog askTrackInfo(Radio120876 radio, int row) {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        // Runs the looper so the long-press menu dialog is showing before it is read.
        host.step();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // The status request runs in the background, so the test polls until dialog 2 is both
        // created and showing.
        host.waitFor("the track info", () -> shadowOf(radio).getDialogById(2) != null && shadowOf(radio).getDialogById(2).isShowing(), 10000);
        return shadowOf(radio).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
