/*
 * Checks the rules that playlist building and feed parsing rest on, without a manager. A
 * playlist-type entry pointing at an m3u file on a StubHost is expanded into its tracks. A feed
 * entry whose host refuses connections makes build() return null. DateParser must accept several
 * feed date forms and return null for text it cannot parse.
 */
package com.mivorio.dev468896.app507958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubhost.StubHost;

/** The rules the playlist jobs rest on: expanding a remote playlist, failing hosts, feed dates. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void remotePlaylistFileExpandsIntoItsEntries() throws Exception {
        StubHost host = new StubHost(0, Paths.get("stubs/www"));
        try {
            // Two entries: a local asset and a remote m3u list, each with a title, a description
            // and a track type.
            Playlist pl = new Playlist.PlaylistBuilder("Screen/playlist_1", "Radio")
                    .addTracks(new String[]{"radio.mp3", host.url("/playlists/playlist.m3u")},
                            new String[]{"Radio", "Remote"}, new String[]{"", "From m3u"},
                            new String[]{"asset", "playlist"})
                    .build();
            // Three items means the m3u entry contributed two tracks; index 2 is the list's second
            // track.
            assertEquals(3, pl.size());
            assertTrue(pl.getItem(0).isAsset());
            assertEquals(host.url("/playlists/track2.wav"), pl.getUri(2));
            assertEquals("Track 2", pl.getItem(2).title);
            // The title comes from the m3u list, while the description is taken from the entry
            // that named the list.
            assertEquals("From m3u", pl.getItem(2).description);
            assertTrue(pl.getItem(2).isDownloadable());
        } finally {
            host.stop();
        }
    }

    @Test
    public void hostThatRefusesFailsTheBuild() throws Exception {
        int port;
        // Binds a free loopback port and closes it again at once, so a later connection to that
        // port is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Screen/podcast_playlist_1", "Podcast");
        // An unreachable feed makes the whole build() return null rather than a playlist without
        // the feed.
        assertNull(b.addTracks(new String[]{"http://localhost:" + port + "/feed.xml"}, new String[]{"Feed"},
                new String[]{""}, new String[]{"feed"}).build());
    }

    @Test
    public void feedDatesParseAndJunkGivesNull() {
        // A UTC calendar makes the hour fields independent of the machine's time zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(DateParser.parse("Mon, 09 Mar 2020 10:00:00 +0000"));
        assertEquals(2020, c.get(Calendar.YEAR));
        assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
        // A GMT zone name with no weekday, then a time without seconds, must parse as well.
        c.setTime(DateParser.parse("9 Mar 2020 11:00:00 GMT"));
        assertEquals(11, c.get(Calendar.HOUR_OF_DAY));
        c.setTime(DateParser.parse("9 Mar 2020 12:30 +0000"));
        assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
        assertNull(DateParser.parse("next Tuesday"));
    }
}
