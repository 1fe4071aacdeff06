/*
 * Drives AudioService and SoundboardService under Robolectric with start intents, then checks
 * their state and the broadcasts they send. Each test builds a service through service(), which
 * registers a 5000 ms ShadowMediaPlayer clip for each track name and installs a playlist of remote
 * items. send() calls onStartCommand directly and then idles the main looper, so queued player
 * callbacks and broadcasts have run before any assertion. The receiver registered in listen()
 * records every broadcast in arrival order, and states() reduces that record to the sequence of
 * STATE_CHANGED values. finishTrack() fires the player's completion listener to end the current
 * track on demand.
 */
package com.mivorio.dev468896.app507958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.mivorio.dev468896.app507958";
    private static final String SOUNDBOARD = PKG + ".soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 creates a new test instance for each test method, so this list starts empty in every
     * test and is never cleared.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only broadcasts whose action is PKG + ".broadcast." followed by one of these five names
        // reach the receiver.
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + ".broadcast." + name);
        }
        // An intent matches only if each of its categories is listed in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static String url(String name) {
        return "http://stubhost.invalid/" + name + ".mp3";
    }

    /**
     * The type parameter hands back the concrete subclass, so the soundboard tests get a
     * SoundboardService without a cast.
     */
    private <S extends AudioService> S service(Class<S> type, String... names) {
        List<AudioItem> items = new ArrayList<>();
        for (String name : names) {
            // MediaInfo(5000, 0) gives a 5000 ms duration and no preparation delay, so preparing
            // completes as soon as the looper is idled.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(name)), new ShadowMediaPlayer.MediaInfo(5000, 0));
            items.add(new AudioItem(url(name), name, null, AudioItem.TrackType.REMOTE_FILE));
        }
        // create() runs onCreate first; the playlist is installed only after the service exists.
        S service = Robolectric.buildService(type).create().get();
        service.setPlaylist(new Playlist("AudioServiceTest/playlist", items));
        return service;
    }

    private static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        // Callers pass -1 when the action needs no track, such as skip, rewind, pause or stop, and
        // the extra is then left out.
        if (trackIndex >= 0) {
            intent.putExtra(PKG + ".extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matching the suffix is enough because every registered action shares the same PKG +
            // ".broadcast." prefix.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PKG + ".extra.STATE"));
            }
        }
        return states;
    }

    private static void finishTrack(AudioService service) {
        // Reaches the package-visible player field; invokeCompletionListener acts as if playback
        // reached the end of the clip.
        shadowOf(service.playerCommands.player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controlsMoveThroughListAndStates() {
        AudioService service = service(AudioService.class, "a", "b", "c");
        send(service, PKG + ".audio.action.PLAY", 0);
        send(service, service.getActionSkip(), -1);
        assertEquals(url("b"), service.getCurrentItem().uri);
        send(service, service.getActionRewind(), -1);
        assertEquals(url("a"), service.getCurrentItem().uri);
        send(service, service.getActionPause(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Resuming from Paused adds a single Playing to the expected list, with no Preparing
        // before it.
        send(service, service.getActionPlay(), 0);
        assertTrue(service.isPlaying());
        send(service, service.getActionStop(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Starting at index 0, skipping and rewinding each prepare a new track, which gives three
        // Preparing/Playing pairs before Paused, Playing, Stopped.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        AudioService service = service(AudioService.class, "a", "b");
        // Starts on index 1, the last of the two tracks, so each completion below shows what
        // happens at the end of the list.
        send(service, PKG + ".audio.action.PLAY", 1);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack(service);
        // With ONE_TRACK the finished track is expected to restart: the index stays 1 and playback
        // continues.
        assertEquals(1, service.currentIndex);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack(service);
        // With ALL_TRACKS the end of the last track wraps around to index 0.
        assertEquals(0, service.currentIndex);
        // Skipping back to index 1 puts the OFF completion on the last track, where playback is
        // expected to stop.
        send(service, service.getActionSkip(), -1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack(service);
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardActionsDoWhatTheySay() {
        SoundboardService service = service(SoundboardService.class, "a", "b");
        send(service, SOUNDBOARD + "PLAY", 0);
        assertTrue(service.isPlaying());
        send(service, SOUNDBOARD + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(service, SOUNDBOARD + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isPlaying());
        send(service, SOUNDBOARD + "SKIP", -1);
        assertEquals(url("b"), service.getCurrentItem().uri);
        send(service, SOUNDBOARD + "REWIND", -1);
        assertEquals(url("a"), service.getCurrentItem().uri);
        send(service, SOUNDBOARD + "PAUSE", -1);
        assertTrue(service.isPaused());
        send(service, SOUNDBOARD + "STOP", -1);
        // After STOP the state is Stopped rather than Paused, so PLAY_IF_PAUSED is expected to
        // leave the service stopped.
        send(service, SOUNDBOARD + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardReplayRestartsSoundFromStart() {
        SoundboardService service = service(SoundboardService.class, "a");
        send(service, SOUNDBOARD + "PLAY", 0);
        // idleFor advances the looper clock by 2000 ms, and the shadow player's position moves
        // with that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.getPosition() >= 2000);
        // A second PLAY of the track that is already playing is expected to restart it from
        // position 0.
        send(service, SOUNDBOARD + "PLAY", 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void autoplayLoadsMissingPlaylistThenPlaysTrack() {
        AudioService service = service(AudioService.class, "a", "b");
        Playlist loaded = service.getPlaylist();
        // Removes the playlist so the PLAY intent finds none and has to ask for it to be loaded.
        service.setPlaylist(null);
        Intent load = new Intent(PKG + ".Test.PlaylistManager.action.LOAD", null, app, Podcast_1610279606_36b6f17a9d_PlaylistManager.class);
        // Besides the track index, the intent carries the playlist id, the manager's action prefix
        // and a PendingIntent that starts the manager's LOAD action.
        Intent play = new Intent(PKG + ".audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PKG + ".extra.TRACK_INDEX", 1)
                .putExtra(PKG + ".extra.PLAYLIST_ID", loaded.id)
                .putExtra(PKG + ".extra.PLAYLIST_MANAGER_PREFIX", PKG + ".Test.PlaylistManager.")
                .putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Robolectric records a service started through the PendingIntent, so the next started
        // service must be the LOAD request.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        AudioService.onPlaylistLoaded(loaded); // as the manager does before broadcasting
        // The broadcast action is the prefix passed in PLAYLIST_MANAGER_PREFIX plus
        // "broadcast.PLAYLIST_LOADED", which is the name the service is expected to listen for.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PKG + ".Test.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        // Track index 1 from the original PLAY intent is applied once the playlist arrives, which
        // selects "b".
        assertEquals(url("b"), service.getCurrentItem().uri);
    }

    @Test
    public void trackThatFailsToPrepareBroadcastsError() {
        AudioService service = service(AudioService.class, "a", "broken");
        // addException makes preparing this data source throw, so the service's error path runs
        // instead of Preparing/Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("broken")), new IOException("no such file"));
        send(service, PKG + ".audio.action.PLAY", 1);

        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PKG + ".broadcast.ERROR", error.getAction());
        // The expected message is built from the failing item's title, "broken".
        assertEquals("Unable to play broken", error.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }
}
