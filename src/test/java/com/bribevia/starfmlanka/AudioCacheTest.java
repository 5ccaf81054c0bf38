/*
 * Tests the cache by sending intents as the screen does and recording every local broadcast that
 * results. The checks cover the exact order of those broadcasts, the files left in the cache
 * directory, and the state each item ends in. A local HTTP server answers three paths: a plain
 * audio file, an HTML page, and a slow stream. Each service created through service() is kept in a
 * list so tearDown can destroy it. awaitEvent and host.waitFor poll with millisecond limits,
 * because downloads finish on other threads.
 */
package com.bribevia.starfmlanka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download cache through AudioCacheService and the services it starts, with the audio served
 * on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.bribevia.starfmlanka.";
    /**
     * Static and 20000 bytes long. setUp fills it with 7, so a file read back as all zeros would
     * fail the comparison.
     */
    private static final byte[] SONG = new byte[20000];

    /**
     * Every test shares this application for starting services, registering receivers and finding
     * the files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Each service made by service(), destroyed in tearDown. A test that destroys one itself
     * removes it from this list.
     */
    private final List<AudioCacheService> services = new ArrayList<>();
    /** The cache service's broadcasts: the action's last word, and the state of a status change. */
    private final List<String> events = new ArrayList<>();
    /**
     * Keeps only the action's last word. For example, a STATUS_CHANGE broadcast whose status extra
     * is QUEUED is recorded as "STATUS_CHANGE:QUEUED", and a DOWNLOADED broadcast without that
     * extra as just "DOWNLOADED".
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(PREFIX + "extra.STATUS");
            events.add(status != null ? action + ":" + status : action);
        }
    };
    private final IntentFilter filter = new IntentFilter();
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system choose a free port, so base is built afterwards from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool lets a slow stream run without holding up other requests that arrive
        // meanwhile.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // "/slow.mp3?N": N chunks of 1000 bytes, 50 ms apart
        server.createContext("/slow.mp3", exchange -> {
            // The query is the chunk count. For example, "?400" sends 400000 bytes over about 20
            // s, and "?10" sends 10000 bytes over about half a second.
            int chunks = Integer.parseInt(exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is the full size, so a download stopped partway has received
            // fewer bytes than announced.
            exchange.sendResponseHeaders(200, chunks * 1000L);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        cache = service(host);
        // An intent filter matches only when it holds every category the intent carries, so the
        // default category is added here too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Services a test already destroyed itself are no longer in the list, so none is destroyed
        // twice.
        for (AudioCacheService service : services) service.onDestroy();
        // A delay of 0 stops the server at once, which also ends any slow stream still being sent.
        server.stop(0);
    }

    /**
     * Sends the whole body with its exact length and then closes the response.
     */
    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private AudioCacheService service(Host host) {
        AudioCacheService service = host.service(AudioCacheService.class);
        services.add(service);
        return service;
    }

    /** An intent as Radio120876 sends it to the cache service. */
    private Intent cacheIntent(String action, String uri) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    private void awaitEvent(String event) {
        try {
            // A failed wait throws AssertionError. It is rethrown with every event seen so far, to
            // show what arrived instead.
            host.waitFor(event, () -> events.contains(event), 10000);
        } catch (AssertionError e) {
            throw new AssertionError("no " + event + " in " + events, e);
        }
    }

    private String download(String uri) {
        app.startService(cacheIntent("DOWNLOAD", uri));
        awaitEvent("DOWNLOADED");
        return cache.getFilePath(uri);
    }

    @Test
    public void downloadBringsTheFileIntoTheCacheAndStartsAutoplayOnce() throws IOException {
        String uri = base + "/song.mp3";
        List<Intent> autoplayed = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("test.AUTOPLAY"));
        // Passed as the autoplay intent, so the test can count how many times the cache fires it.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), 0);

        app.startService(cacheIntent("DOWNLOAD", uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        awaitEvent("DOWNLOADED");
        host.waitFor("autoplay", () -> !autoplayed.isEmpty(), 2000);

        // Expects the full sequence for a fresh download: queued, then downloading, then
        // downloaded, each status change followed by its own broadcast where one exists.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), events);
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(uri).pinned);

        // A second request is answered from the cache at once
        events.clear();
        app.startService(cacheIntent("DOWNLOAD", uri));
        // One step is enough, because a cached item is answered without any network traffic.
        host.step();
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), events);
        assertTrue("no download notification is left", shadowOf(cache).isForegroundStopped());
        // The second request carried no autoplay extras, so the count must still be one.
        assertEquals(1, autoplayed.size());
        // Exactly one file shows that the second request neither downloaded again nor left a copy.
        assertEquals(1, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void htmlReplyEndsInErrorWithNoFile() {
        String uri = base + "/page.mp3";
        app.startService(cacheIntent("DOWNLOAD", uri));
        awaitEvent("ERROR");

        // A reply typed as HTML is refused even with status 200, leaving the item in ERROR and no
        // file behind.
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndRemovesThePartialFile() {
        String uri = base + "/slow.mp3?400";
        app.startService(cacheIntent("DOWNLOAD", uri));
        host.step();
        File file = new File(cache.getFilePath(uri));
        // Waits until bytes are on disk, so the cancel arrives mid-download and there is a partial
        // file to remove.
        host.waitFor("part of the file", () -> file.length() > 0, 5000);

        // As Radio120876 cancels a download from the list
        app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", cache.currentFile));
        awaitEvent("STATUS_CHANGE:CANCELLED");

        // The partial file must be gone, and no DOWNLOADED broadcast may follow the cancel.
        assertFalse(file.exists());
        assertFalse(events.contains("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = base + "/song.mp3";
        String path = download(uri);

        app.startService(cacheIntent("DELETE", uri));
        awaitEvent("DELETED");

        assertFalse(new File(path).exists());
        // Deleting drops the pin, and the item goes back to READY rather than being removed.
        assertFalse(cache.getItem(uri).pinned);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void savedCacheComesBackInAnotherService() {
        String uri = base + "/song.mp3";
        // A new process starts with no cache registered; the app opens its cache file as the
        // screen does when it binds the service.
        AudioCacheService.putCache("audio_cache.dat", null);
        cache.openCache("audio_cache.dat", false);
        // Waits for the ERROR broadcast that follows the open before the download starts, so it is
        // not mistaken for a later event.
        awaitEvent("ERROR");
        String path = download(uri);
        events.clear();
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        awaitEvent("SAVED");

        cache.onDestroy();
        // Removed from the list so tearDown doesn't destroy it a second time.
        services.remove(cache);
        Host next = new Host();
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        AudioCacheService other = service(next);
        // The second service starts as a new process would: nothing is registered under the name,
        // so the saved file must be read back.
        AudioCacheService.putCache("audio_cache.dat", null);
        other.openCache("audio_cache.dat", false);
        next.waitFor("the loaded cache", () -> events.contains("LOADED"), 5000);

        CacheItem item = other.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The reloaded entry must keep its state, its pin and the same file path.
        assertEquals(path, other.getFilePath(uri));
    }

    @Test
    public void downloadForACacheFileNoLongerOpenIsRecordedInThatFile() throws Exception {
        String uri = base + "/slow.mp3?10";
        AudioCacheService.putCache("other.dat", null);
        cache.openCache("other.dat", false);
        app.startService(cacheIntent("DOWNLOAD", uri));
        host.step();
        // The screen switches to its own cache file while the download runs
        cache.saveCache("other.dat");
        cache.closeCache("other.dat");
        cache.openCache("audio_cache.dat", false);
        awaitEvent("DOWNLOADED");

        // The finished download must go to the cache file that was open when it started, not to
        // the one open now.
        assertFalse(cache.isInCache(uri));
        AudioCacheMap recorded = AudioCacheMap.load(app, "other.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getState(uri));
        assertTrue(new File(recorded.getFilePath(uri)).exists());
    }

    @Test
    public void fullCacheDropsTheOldestUnpinnedEntryWithItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The map holds two entries, and the callback records each deleted key with whether its
        // file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File pinned = new File(app.getFilesDir(), "pinned.mp3");
        File unpinned = new File(app.getFilesDir(), "unpinned.mp3");
        Files.write(pinned.toPath(), SONG);
        Files.write(unpinned.toPath(), SONG);
        map.setPath("pinned", pinned.getPath());
        map.setPinned("pinned", true);
        map.setPath("unpinned", unpinned.getPath());

        // A third key overflows the map. The test expects the unpinned entry to go even though the
        // pinned one was added first.
        map.setState("new", CacheItem.CacheState.QUEUED);
        // The delete is waited for because the test does not assume it happens on this thread.
        host.waitFor("the delete", () -> !deleted.isEmpty(), 2000);

        assertEquals(Arrays.asList("unpinned true"), deleted);
        assertFalse(unpinned.exists());
        assertTrue(pinned.exists());
        assertFalse(map.isInCache("unpinned"));
        assertTrue(map.isInCache("pinned") && map.isInCache("new"));
    }
}
