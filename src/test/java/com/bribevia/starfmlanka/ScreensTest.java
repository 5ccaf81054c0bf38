/*
 * Launches each of the three screens in turn from its launcher entry on one Host, and checks the
 * action bar title and the main views each must have. Host.launch throws when a screen has no
 * launcher entry, so the test also covers the manifest.
 */
package com.bribevia.starfmlanka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Built as a field, so the broadcast manager reset and the media probe are in place before the
     * test runs.
     */
    private final Host host = new Host();

    @Test
    public void eachScreenOpensFromItsLauncherEntry() {
        Radio120876 radio = host.launch(Radio120876.class).get();
        assertEquals("Radio", radio.getSupportActionBar().getTitle().toString());
        assertNotNull(radio.findViewById(R.id.play));
        assertNotNull((RecyclerView) radio.findViewById(R.id.recycler));

        Facebook53162 page = host.launch(Facebook53162.class).get();
        assertEquals("Web Page", page.getSupportActionBar().getTitle().toString());
        assertNotNull((WebView) page.findViewById(R.id.webView1));

        Twitter19752 feed = host.launch(Twitter19752.class).get();
        assertEquals("Tweets", feed.getSupportActionBar().getTitle().toString());
        assertNotNull((RecyclerView) feed.findViewById(R.id.recycler));
    }
}
