package com.mivorio.dev468896.app507958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubhost.StubHost;

/**
 * The podcast screen Podcast_1610279606_36b6f17a9d and its episode screen, from the dashboard
 * entry, against the stand-in host on port 8089 (the port the screen's feed array names).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast9606Test {
    private static final String K = "Podcast_1610279606_36b6f17a9d";
    /**
     * The second episode's URI, which is also registered with ShadowMediaPlayer in setUp and used
     * in the download and streaming checks.
     */
    private static final String EPISODE2 = "http://localhost:8089/podcast/podcast9606-episode2.wav";

    private StubHost host;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = startHost();
        app = RuntimeEnvironment.getApplication();
        // The app keeps its caches and the handed-on playlist in statics, which outlive a test.
        AudioCacheService.putCache("audio_cache.dat", null);
        Podcast_1610279606_36b6f17a9d_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/podcast/podcast9606-episode" + i + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(190000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        for (String action : new String[]{"START", "PLAY"}) {
            // Both the START and PLAY intents bind to the same AudioService, so whichever route
            // the screens take reaches the instance the tests assert on.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.mivorio.dev468896.app507958.audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        AudioCacheService.putCache("Podcast_1610279606_36b6f17a9d_cache.dat", null); // a new process starts without it
    }

    /** The stand-in host on port 8089; waits while another test run still holds the port. */
    static StubHost startHost() throws Exception {
        // Retries every 100 ms and rethrows BindException on the 600th retry, so it waits about 60
        // s for the port in all.
        for (int i = 0; ; i++) {
            try {
                return new StubHost(8089, Paths.get("stubs/www").toAbsolutePath());
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private void runServices() throws Exception {
        runServices(app, audio, cache);
    }

    /** Runs the services the app started, and what they start in turn, until none is left. */
    static void runServices(Application app, AudioService audio, AudioCacheService cache) throws Exception {
        // onHandleIntent is protected in IntentService, so it is fetched by reflection and made
        // accessible before it can be invoked.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // At most 100 rounds, so services that keep starting one another cannot loop forever; it
        // returns as soon as no started service is left.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                // The round counter serves as the startId.
                audio.onStartCommand(intent, 0, i);
            } else if (cls == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, i);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().get();
                handle.invoke(service, intent);
            }
        }
    }

    /** The dashboard's entry of the screen opens it; its feed is loaded. */
    private Podcast_1610279606_36b6f17a9d openFromDashboard() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        RecyclerView dashboard = launcher.findViewById(R.id.recycler);
        dashboard.measure(0, 0);
        // Measured and laid out so the dashboard has child views to click.
        dashboard.layout(0, 0, 480, 2000);
        int index = AppUtils.getActivityIndex(launcher, Podcast_1610279606_36b6f17a9d.class.getName());
        dashboard.getChildAt(index).performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        // Robolectric only records the started intent, so the screen is built from it here.
        Podcast_1610279606_36b6f17a9d list = Robolectric.buildActivity(Podcast_1610279606_36b6f17a9d.class, opened).setup().get();
        // Runs the services the screen started, including the feed's expansion, so its rows exist
        // on return.
        runServices();
        return list;
    }

    private static int rows(Podcast_1610279606_36b6f17a9d list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter();
        // A screen whose adapter has not been set yet counts as having no rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Taps the row; the episode screen the list starts (after the ad stand-in) is set up. */
    private Podcast_1610279606_36b6f17a9d_Episode openEpisode(Podcast_1610279606_36b6f17a9d list, int row) throws Exception {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.getChildAt(row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast_1610279606_36b6f17a9d_Episode episode =
                Robolectric.buildActivity(Podcast_1610279606_36b6f17a9d_Episode.class, intent).setup().get();
        runServices();
        return episode;
    }

    /** The list's context menu item of group for row. */
    private static boolean select(Podcast_1610279606_36b6f17a9d list, int group, int row) {
        // The item id carries the row and the group id carries the action; the groups used below
        // are 11 download and play, 12 download, 13 cancel download, 14 stream, 16 pause, 17 stop,
        // 18 rewind, 19 delete and 4 share.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return list.onContextItemSelected(item);
    }

    /** Lets background tasks (file deletion, cache sync) finish. */
    private static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Tries up to 200 times, 10 ms apart (about 2 s), and returns without failing, so callers
        // assert the condition again afterwards.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String rowTitle(Podcast_1610279606_36b6f17a9d list, int row) {
        RecyclerView rows = list.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        return ((TextView) rows.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private static String rowStatus(Podcast_1610279606_36b6f17a9d list, int row) {
        RecyclerView rows = list.findViewById(R.id.recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        return ((TextView) rows.getChildAt(row).findViewById(R.id.row_status)).getText().toString();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void feedIsExpandedSavedAndLoadedFromTheSavedFile() throws Exception {
        Podcast_1610279606_36b6f17a9d list = openFromDashboard();
        // The feed at port 8089 gives three episodes.
        assertEquals(3, rows(list));
        assertEquals("First episode", rowTitle(list, 0));
        File saved = new File(app.getFilesDir(), K + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Editing the saved JSON makes a later load from the file recognisable, since the feed
        // still says "First episode".
        Files.write(saved.toPath(), json.replace("First episode", "Saved episode").getBytes(StandardCharsets.UTF_8));

        // Next time the saved list is shown, not the feed.
        Podcast_1610279606_36b6f17a9d again = openFromDashboard();
        assertEquals("Saved episode", rowTitle(again, 0));

        // Refresh fetches the feed again.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The refresh expands the feed again and replaces the edited title.
        runServices();
        assertEquals("First episode", rowTitle(again, 0));
    }

    @Test
    public void tappedEpisodeIsShownAndStreamedPausedSeekedRewoundAndStopped() throws Exception {
        Podcast_1610279606_36b6f17a9d_Episode episode = openEpisode(openFromDashboard(), 1);
        assertEquals("Second episode", text(episode, R.id.title_text));
        // Row 1 is the second of three episodes.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2021"));
        assertEquals("What the second episode is about.", text(episode, R.id.description_text));
        assertEquals("3:10", text(episode, R.id.time_total));

        // Play mode STREAM (the default): the episode plays from its URL.
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.isPaused());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // fromUser true makes the change count as a user seek to 60000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, audio.getPosition());
        // The seek is also expected to be stored as that URI's progress in the cache service.
        assertEquals(60000, cache.getProgress(EPISODE2));

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getPosition());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        runServices();
        assertTrue(audio.isStopped());
    }

    @Test
    public void downloadModeDownloadsWithProgressThenPlaysTheDownloadedCopy() throws Exception {
        Podcast_1610279606_36b6f17a9d list = openFromDashboard();
        Podcast_1610279606_36b6f17a9d_Episode episode = openEpisode(list, 1);

        // The preferences screen sets the play mode.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        PodcastPreferences preferences = (PodcastPreferences) Robolectric.buildActivity(
                PodcastPreferences.class, shadowOf(episode).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("podcast_player_type")).setValue("DOWNLOAD");
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(app));
        // Rebuilt from the same intent so the episode screen picks up the DOWNLOAD play mode just
        // saved.
        episode = Robolectric.buildActivity(Podcast_1610279606_36b6f17a9d_Episode.class, episode.getIntent()).setup().get();
        runServices();

        episode.findViewById(R.id.play).performClick();
        // In DOWNLOAD mode the tap starts a download instead of playback, so nothing plays until
        // the services run.
        assertFalse(audio.isPlaying());
        runServices();
        assertTrue(cache.isAvailable(EPISODE2));
        assertTrue(new File(cache.getPath(EPISODE2)).length() > 0);
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(app), text(episode, R.id.status_text));

        // Registers the downloaded file's path with ShadowMediaPlayer so that preparing it
        // succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(EPISODE2)), new ShadowMediaPlayer.MediaInfo(190000, 0));
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());
    }

    @Test
    public void episodeContextMenuOfTheListDownloadsPlaysAndShares() throws Exception {
        Podcast_1610279606_36b6f17a9d list = openFromDashboard();
        final String episode1 = "http://localhost:8089/podcast/podcast9606-episode1.wav";
        String episode3 = "http://localhost:8089/podcast/podcast9606-episode3.wav";

        // Download, then cancel a second download still queued.
        select(list, 12, 0);
        runServices();
        assertTrue(cache.isAvailable(episode1));
        // The second download is queued and cancelled with no runServices call between, so it is
        // still QUEUED when the cancel arrives.
        select(list, 12, 1);
        select(list, 13, 1);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(EPISODE2));
        Intent cancel = null;
        // Draining every recorded start finds the FileDownloader CANCEL intent, and the queued
        // download is never run.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.mivorio.dev468896.app507958.FileDownloader.action.CANCEL".equals(started.getAction())) {
                cancel = started;
            }
        }
        assertEquals(EPISODE2, cancel.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI"));

        // Delete the downloaded file.
        select(list, 19, 0);
        // Deletion runs in the background, so the helper polls until the file is gone.
        waitUntil(() -> !cache.isAvailable(episode1));
        assertFalse(cache.isAvailable(episode1));

        // Download and play: the downloaded copy plays when the download is done.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap().generatePath(episode3)), new ShadowMediaPlayer.MediaInfo(190000, 0));
        select(list, 11, 2);
        runServices();
        assertTrue(cache.isAvailable(episode3));
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
        assertEquals(episode3, audio.getCurrentItem().uri);
        // Its notification opens the list, which owns the playing playlist.
        Intent fromNotification = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        // getShortClassName returns the class name relative to the package, with a leading dot
        // that substring(1) removes.
        assertEquals(K, fromNotification.getComponent().getShortClassName().substring(1));
        assertTrue(fromNotification.getBooleanExtra("fromNotification", false));

        // Pause, rewind and stop on the same row act on the track that is playing.
        select(list, 16, 2);
        runServices();
        assertTrue(audio.isPaused());
        select(list, 18, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, audio.getPosition());
        select(list, 17, 2);
        runServices();
        assertTrue(audio.isStopped());

        // Stream another episode.
        select(list, 14, 1);
        runServices();
        assertTrue(audio.isStreaming());
        assertEquals(EPISODE2, audio.getCurrentItem().uri);

        select(list, 4, 1);
        Intent share = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Second episode"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(EPISODE2));
    }

    @Test
    public void repeatModePersistsGotoCurrentTrackOpensItAndProgressShowsOnBothScreens() throws Exception {
        Podcast_1610279606_36b6f17a9d list = openFromDashboard();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // The repeat mode is persisted by name under REPEAT_MODE in this SharedPreferences file.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.mivorio.dev468896.app507958.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Choosing ALL_TRACKS is also expected to reach the running AudioService.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        select(list, 14, 2);
        runServices();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast_1610279606_36b6f17a9d_Episode.class.getName(), current.getComponent().getClassName());
        // Row 2 is streaming, so the current-track item opens the episode screen at index 2.
        assertEquals(2, current.getIntExtra("TRACK_INDEX", -1));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(list).getNextStartedActivity();
        // The list's share text names the episode that is currently playing.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Third episode"));

        // A download's state shows in the list's row, its progress on the episode screen.
        final Podcast_1610279606_36b6f17a9d_Episode episode = openEpisode(list, 1);
        // A one-element array lets the anonymous receiver hand out the status text; each PROGRESS
        // broadcast overwrites it, so the last one is kept.
        final String[] progress = new String[1];
        IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = text(episode, R.id.status_text);
            }
        }, filter);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        shadowOf(Looper.getMainLooper()).idle();
        // Before the services run, the list's row already shows the queued state.
        assertEquals(CacheItem.CacheState.QUEUED.getLabel(app), rowStatus(list, 1));
        runServices();
        // The last progress broadcast reports the whole file as received.
        assertEquals("Downloading 444 B of 444 B", progress[0]);
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(app), rowStatus(list, 1));
        RoboMenu menu = new RoboMenu(episode);
        // A fresh menu is created and prepared so item visibility reflects the downloaded state;
        // the delete item appears only once the file exists.
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.delete).isVisible());
    }
}
