/*
 * Exercises the LOAD, EXPAND and CANCEL handling of the podcast screen's playlist manager, with
 * feed and track files served by a StubHost from stubs/www on a free port. The nested Manager
 * subclass overrides getResources so that the resource ids 1-4 passed in the EXPAND extras resolve
 * to arrays the test sets. handle() clears the received list, runs one intent through
 * onHandleIntent on the test thread, idles the looper and returns each broadcast as its action
 * suffix, followed by ":" and the STATUS extra when present. The manager's static current playlist
 * carries the template into an expansion and the result back out, and readStatus reports the
 * status the manager last stored.
 */
package com.mivorio.dev468896.app507958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubhost.StubHost;

/** The LOAD / EXPAND / SAVE / CANCEL protocol, through the podcast 9606 screen's manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The screen's class name is used both in the manager's action prefixes and in the saved
     * file's name.
     */
    private static final String K = "Podcast_1610279606_36b6f17a9d";
    private static final String P = "com.mivorio.dev468896.app507958.";
    private static final String ACTION = P + K + ".PlaylistManager.action.";
    private static final String BROADCAST = P + K + ".PlaylistManager.broadcast.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = K + "_playlist.json";

    /** The manager with the screen's four arrays (ids 1-4) standing in for the app's resources. */
    public static class Manager extends Podcast_1610279606_36b6f17a9d_PlaylistManager {
        /**
         * Static because the manager instance is built by Robolectric; each expand() call replaces
         * the arrays before the intent runs.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Id 1 maps to arrays[0] (files), id 4 to arrays[3] (track types); any id
                    // outside 1-4 is out of range for the array.
                    return arrays[id - 1];
                }
            };
        }
    }

    private StubHost host;
    private Manager manager;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port; host.url builds URLs on that port.
        host = new StubHost(0, Paths.get("stubs/www"));
        // onHandleIntent is called directly below, so each intent runs on the calling thread and
        // not on the IntentService's worker.
        manager = Robolectric.buildIntentService(Manager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Intent expand(String feedUrl) {
        // Four parallel arrays, one entry per track: URIs, titles, descriptions and track types,
        // with a feed between two plain files.
        Manager.arrays = new String[][]{
                {host.url("/playlists/track1.wav"), feedUrl, host.url("/playlists/track2.wav")},
                {"Track 1", "The feed", "Track 2"},
                {"First", "", "Second"},
                {"file", "feed", "file"}};
        // The template's id and item class name are expected to survive into the expanded
        // playlist, as the itemClassName assertion checks.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(manager);
        template.id = K + "/podcast_playlist_11";
        template.itemClassName = P + K + "_Episode";
        Podcast_1610279606_36b6f17a9d_PlaylistManager.setCurrentPlaylist(template.build());
        Intent i = new Intent(ACTION + "EXPAND");
        i.putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return i;
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS bounds how old the saved file may be: 86400000 ms is one day, and a
        // file two days old is reported STALE.
        return new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private List<String> handle(Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            // For example, a PLAYLIST_NOT_LOADED broadcast with STATUS NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED:NOT_FOUND".
            actions.add(i.getAction().substring(BROADCAST.length()) + (i.hasExtra(EXTRA + "STATUS") ? ":" + i.getStringExtra(EXTRA + "STATUS") : ""));
        }
        return actions;
    }

    @Test
    public void expandFetchesTheFeedSavesAndLoadsBack() {
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expand(host.url("/playlists/feed.xml"))));
        Playlist pl = Podcast_1610279606_36b6f17a9d_PlaylistManager.getCurrentPlaylist();
        // Two file entries plus the feed's episodes give 5 items, so the feed fills indices 1-3
        // and the second file moves to index 4.
        assertEquals(5, pl.size());
        assertEquals("Track 1", pl.getItem(0).title);
        assertEquals(host.url("/playlists/track2.wav"), pl.getUri(4));
        AudioItem episode = pl.getItem(2);
        assertEquals("http://localhost:8089/playlists/episode2.wav", episode.uri);
        assertEquals("Episode 2", episode.title);
        assertEquals("The second episode.", episode.description);
        assertEquals("Mon, 09 Mar 2020 10:00:00 +0000", episode.date);
        assertEquals(130, episode.duration);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, episode.trackType);
        assertEquals("Stub Podcast", pl.title);
        assertEquals("Stub Author", pl.author);
        assertEquals("http://localhost:8089/playlists/cover.png", pl.imageUrl);
        assertEquals("http://localhost:8089/playlists/", pl.link);
        assertEquals(P + K + "_Episode", pl.itemClassName);
        assertEquals(PlaylistStatus.SAVED, Podcast_1610279606_36b6f17a9d_PlaylistManager.readStatus(manager));

        // Clearing the shared playlist forces LOAD to rebuild it from the saved file rather than
        // reuse the object in memory.
        Podcast_1610279606_36b6f17a9d_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(load(86400000L)));
        Playlist loaded = Podcast_1610279606_36b6f17a9d_PlaylistManager.getCurrentPlaylist();
        // The reloaded playlist must match in both membership and order, and keep each item's
        // description and duration as well as the author.
        assertTrue(loaded.isSameAs(pl) && loaded.hasSameOrder(pl));
        assertEquals("The second episode.", loaded.getItem(2).description);
        assertEquals(130, loaded.getItem(2).duration);
        assertEquals("Stub Author", loaded.author);
    }

    @Test
    public void expandHandsTheExpandedPlaylistToTheAudioService() {
        Intent expand = expand(host.url("/playlists/feed.xml"));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service starts with the unexpanded template; after EXPAND it is expected to hold all
        // 5 items, so the manager passes its result to the running service.
        service.setPlaylist(Podcast_1610279606_36b6f17a9d_PlaylistManager.getCurrentPlaylist());
        handle(expand);
        assertEquals(5, service.getPlaylist().size());
        service.onDestroy();
    }

    @Test
    public void cancelBeforeAnExpansionIsReportedOnce() {
        Intent expand = expand(host.url("/playlists/feed.xml"));
        // A CANCEL that arrives before the EXPAND is handled is expected to stop that expansion
        // and produce exactly one ERROR broadcast.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), handle(expand));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast_1610279606_36b6f17a9d_PlaylistManager.readStatus(manager));
    }

    @Test
    public void loadRejectsStaleAndMissingFiles() {
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(load(86400000L)));
        handle(expand(host.url("/playlists/feed.xml")));
        File file = new File(manager.getFilesDir(), FILE);
        // Backdating the file by two days makes it older than the one-day limit passed to load().
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), handle(load(86400000L)));
        // A max age of 0 is expected to load the file however old it is.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(load(0)));
    }

    @Test
    public void feedThatIsNotXmlEndsInError() {
        // A page that is not a feed is expected to end in ERROR_EXPANDING, and that status is also
        // what readStatus returns afterwards.
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), handle(expand(host.url("/playlists/not-a-feed.html"))));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast_1610279606_36b6f17a9d_PlaylistManager.readStatus(manager));
    }

    @Test
    public void cancelStopsAnExpansionWhileTheFeedArrives() throws Exception {
        // A loopback server with a backlog of 1 that holds the connection open instead of serving
        // a complete feed.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CountDownLatch accepted = new CountDownLatch(1);
            Thread server = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    // The headers promise 5000 bytes but only "<rss>" follows, then one space
                    // every 50 ms for up to 200 rounds (about 10 s), so the feed read stays in
                    // progress.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n<rss>".getBytes());
                    // Counted down only after the first bytes are written, so the CANCEL below
                    // arrives while the manager is reading the body.
                    accepted.countDown();
                    for (int i = 0; i < 200; i++) {
                        Thread.sleep(50);
                        s.getOutputStream().write(' ');
                    }
                } catch (Exception ignored) {
                }
            });
            server.start();
            Intent expand = expand("http://localhost:" + silent.getLocalPort() + "/feed.xml");
            received.clear();
            // The expansion runs on its own thread so the test thread is free to send CANCEL while
            // it blocks on the socket.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            assertTrue(accepted.await(10, TimeUnit.SECONDS));
            manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
            worker.join(10000);
            // Waits up to 10 s; a worker still alive then means the cancel did not end the read.
            assertFalse(worker.isAlive());
            // Ends the server's sleep loop; the resulting exception is swallowed in the server
            // thread.
            server.interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast, CANCELLED_EXPANDING, and no saved playlist file are expected
        // after a cancel during the download.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(manager.getFilesDir(), FILE).exists());
    }
}
