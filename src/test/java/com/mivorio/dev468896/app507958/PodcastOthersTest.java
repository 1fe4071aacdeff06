package com.mivorio.dev468896.app507958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import stubhost.StubHost;

/**
 * The podcast pairs 3143, 3241, 3819 and 3831, each from its dashboard entry against the stand-in
 * host on port 8089 (the port their feed arrays name): the feed loads into the list, a download
 * stays recorded when the list syncs with the files again, a tapped episode opens its screen, play
 * streams it, pause pauses it.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastOthersTest {
    private static final String EPISODE2 = "http://localhost:8089/podcast/podcast9606-episode2.wav";

    private StubHost host;
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = Podcast9606Test.startHost(); // port 8089, the one the feed arrays name
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/podcast/podcast9606-episode" + i + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(190000, 0));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        host.stop();
        for (String screen : new String[]{"Podcast_1610283143_9b9fa2c168", "Podcast_1610283241_98620d271a", "Podcast_1610283819_3ea11d6ab4", "Podcast_1610283831_0b1d79c2ef"}) {
            AudioCacheService.putCache(screen + "_cache.dat", null); // a new process starts without them
        }
    }

    private void runServices() throws Exception {
        Podcast9606Test.runServices(app, audio, cache);
    }

    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String text(Activity activity, int id) {
        return Podcast9606Test.text(activity, id);
    }

    /**
     * Opens the list screen from its dashboard entry (its feed loads: three episodes), taps the
     * second episode, and plays and pauses it on the episode screen.
     */
    /** Opens the list screen from its dashboard entry; its feed is loaded. */
    private ActivityController<? extends Activity> openFromDashboard(Class<? extends Activity> listClass) throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        laidOut(launcher, R.id.recycler).getChildAt(AppUtils.getActivityIndex(launcher, listClass.getName())).performClick();
        ActivityController<? extends Activity> screen =
                Robolectric.buildActivity(listClass, shadowOf(launcher).getNextStartedActivity()).setup();
        runServices();
        return screen;
    }

    private void walk(Class<? extends Activity> listClass, Class<? extends Activity> episodeClass) throws Exception {
        ActivityController<? extends Activity> screen = openFromDashboard(listClass);
        Activity list = screen.get();
        RecyclerView rows = laidOut(list, R.id.recycler);
        assertEquals(3, rows.getAdapter().getItemCount());

        // The row's context menu downloads the episode; back on the list, its sync with the files
        // on disk keeps it downloaded.
        RoboMenuItem download = new RoboMenuItem(1);
        download.setGroupId(12);
        list.onContextItemSelected(download);
        runServices();
        screen.pause().stop().restart().start().resume();
        runServices();
        assertTrue(cache.isAvailable(EPISODE2));

        rows.getChildAt(1).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(episodeClass.getName(), opened.getComponent().getClassName());
        Activity episode = Robolectric.buildActivity(episodeClass, opened).setup().get();
        runServices();
        assertEquals("Second episode", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("3:10", text(episode, R.id.time_total));
        RoboMenu menu = new RoboMenu(episode);
        episode.onCreateOptionsMenu(menu);
        episode.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.delete).isVisible()); // the downloaded episode can be deleted

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(EPISODE2)), new ShadowMediaPlayer.MediaInfo(190000, 0));
        episode.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache()); // the downloaded copy
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.isPaused());
    }

    @Test
    public void podcast3143() throws Exception {
        walk(Podcast_1610283143_9b9fa2c168.class, Podcast_1610283143_9b9fa2c168_Episode.class);
    }

    @Test
    public void podcast3241() throws Exception {
        walk(Podcast_1610283241_98620d271a.class, Podcast_1610283241_98620d271a_Episode.class);
    }

    @Test
    public void podcast3819() throws Exception {
        walk(Podcast_1610283819_3ea11d6ab4.class, Podcast_1610283819_3ea11d6ab4_Episode.class);
    }

    @Test
    public void podcast3831() throws Exception {
        walk(Podcast_1610283831_0b1d79c2ef.class, Podcast_1610283831_0b1d79c2ef_Episode.class);
    }

    /**
     * An episode screen opened without a playlist (the manager holds none, as after the process
     * was gone) takes over the service's playlist of its podcast and shows the playing episode.
     */
    @Test
    public void episodeScreenWithoutAPlaylistTakesOverItsPodcastsPlaylistFromTheService() throws Exception {
        Activity list = openFromDashboard(Podcast_1610283143_9b9fa2c168.class).get();
        RoboMenuItem play = new RoboMenuItem(1);
        play.setGroupId(15);
        list.onContextItemSelected(play);
        runServices();
        assertTrue(audio.isPlaying());

        Podcast_1610283143_9b9fa2c168_PlaylistManager.setPlaylist(null);
        Activity episode = Robolectric.buildActivity(Podcast_1610283143_9b9fa2c168_Episode.class).setup().get();
        runServices();
        assertEquals("Second episode", text(episode, R.id.title_text));
    }
}
