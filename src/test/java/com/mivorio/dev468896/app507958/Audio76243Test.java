/*
 * Drives the Audio76243 screen under Robolectric against real AudioService and AudioCacheService
 * instances and a subclass of its playlist manager whose string-array URLs point at a local
 * StubHost. setUp wires each service's binder into the shadow application, so the screen's
 * bindService calls reach those same instances. Robolectric only records started services, so
 * pump() drains those intents, hands each one to the matching instance on the test thread and
 * keeps it in startedServices for managerRequests(). Each test opens the screen, acts through
 * views, menu items or context items, pumps, and then asserts on service state, texts, toasts or
 * dialogs.
 */
package com.mivorio.dev468896.app507958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stubhost.StubHost;

/** The Audio76243 screen as the app joins it: its manager, the audio service and the cache service. */
@RunWith(RobolectricTestRunner.class)
public class Audio76243Test {
    /**
     * Package prefix shared by the app's action and extra names; managerRequests() strips it
     * together with the manager's action infix, leaving names such as LOAD.
     */
    private static final String P = "com.mivorio.dev468896.app507958.";

    /** The screen's playlist manager, its arrays pointing at the test's stand-in host instead of port 8089. */
    public static class Manager extends Audio76243_PlaylistManager {
        /**
         * Static because Robolectric constructs Manager itself, so the URL cannot be passed in;
         * setUp assigns it before building the manager, and every later getStringArray call reads
         * the current value.
         */
        static String host;

        @Override
        public Resources getResources() {
            // Wraps the real resources so that only string arrays change; every other lookup goes
            // to the same assets and configuration.
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // The clone keeps the replacement off the array that super returned.
                    String[] values = super.getStringArray(id).clone();
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i].replace("http://localhost:8089", host);
                    }
                    return values;
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every started-service intent that pump() drains, including intents for components
     * it does not run, such as AudioCacheLoader. It accumulates across pumps until a test clears
     * it.
     */
    private final List<Intent> startedServices = new ArrayList<>();
    private StubHost host;
    private Manager manager;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Stays null until a test opens the screen, and is set back to null once a test has destroyed
     * the screen itself, so tearDown does not destroy it a second time.
     */
    private ActivityController<Audio76243> controller;
    private Audio76243 screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 and files served from stubs/www; the cache test compares downloaded bytes with
        // the files in that directory.
        host = new StubHost(0, Paths.get("stubs/www"));
        Manager.host = host.url("");
        // Every media source reports a 65000 ms duration, which is why time_total reads "1:05" (65
        // s is one minute and five seconds).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Asset tracks are played and read through file descriptors; they are told apart by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each service is built once per test; pump() and the bind wiring below share these
        // instances.
        manager = Robolectric.buildIntentService(Manager.class).create().get();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding an intent with the START action for AudioService returns this instance's binder,
        // so the screen's player and the test inspect the same service. The screen's intent has to
        // match this one for the binding to resolve.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** The screen and the services unregister from the app-wide LocalBroadcastManager, which outlives the test. */
    @After
    public void tearDown() {
        if (controller != null) {
            // Destroying the activity first lets it unbind and unregister before the services go
            // away.
            controller.pause().stop().destroy();
        }
        audio.onDestroy();
        cache.onDestroy();
        // Runs main-looper work posted during destruction, so none of it leaks into the next test.
        shadowOf(Looper.getMainLooper()).idle();
        // The transform set in setUp is static Robolectric state and would otherwise carry over
        // into later tests.
        DataSource.reset();
        host.stop();
    }

    /** Runs what the screen asked for (playlist manager, audio service commands) until nothing is left. */
    private void pump() {
        // A cap of 50 rounds ends the loop even if handling intents keeps starting new ones.
        for (int round = 0; round < 50; round++) {
            // Idling first runs posted work, which may itself start services, before the queue is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            startedServices.add(intent);
            String target = intent.getComponent().getClassName();
            if (target.equals(Audio76243_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (target.equals(AudioService.class.getName())) {
                // Start id is always 1, since nothing here depends on it.
                audio.onStartCommand(intent, 0, 1);
            } else if (target.equals(SetRingtoneService.class.getName())) {
                // A fresh SetRingtoneService is built for each intent, because the test keeps no
                // instance of it.
                Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
        }
    }

    /** Idles the main looper until the condition holds (AsyncTasks finish on their own threads). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for about 4 s at most (200 rounds of 20 ms), idling each time so results posted by
        // background threads reach the UI.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout fails here instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private Audio76243 open() {
        // setup() takes the activity through create, start and resume, and pumping afterwards
        // handles the manager and service requests those steps started.
        controller = Robolectric.buildActivity(Audio76243.class).setup();
        screen = controller.get();
        pump();
        return screen;
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates no child rows until it is laid out, so getChildAt would return
        // null without these two steps; measure(0, 0) passes unspecified specs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void contextItem(int group, int position) {
        // The item id is the row position. In these tests group 6 opens track info, 3 sets a track
        // as alarm sound and 4 shares, as the calls below show.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        pump();
    }

    /** The requests the screen sent to its playlist manager, by action name (LOAD, EXPAND, SAVE). */
    private List<String> managerRequests() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : startedServices) {
            if (intent.getComponent().getClassName().equals(Audio76243_PlaylistManager.class.getName())) {
                // Cuts the prefix off the action; for example, an action ending in
                // ".action.EXPAND" yields "EXPAND".
                actions.add(intent.getAction().substring((P + "Audio76243.PlaylistManager.action.").length()));
            }
        }
        return actions;
    }

    @Test
    public void dashboardEntryLoadsTheListExpandingItOnceThenFromTheSavedFile() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        RecyclerView dashboard = launcher.findViewById(R.id.recycler);
        dashboard.measure(0, 0);
        dashboard.layout(0, 0, 480, 1600);
        View entry = null;
        for (int i = 0; i < dashboard.getChildCount(); i++) {
            // Scans the laid-out dashboard rows for the one whose text is "Audio Player"; if
            // several rows match, the last one wins.
            if ("Audio Player".equals(((TextView) dashboard.getChildAt(i)).getText().toString())) {
                entry = dashboard.getChildAt(i);
            }
        }
        entry.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio76243.class.getName(), opened.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio76243.class, opened).setup();
        screen = controller.get();
        pump();

        // With no saved file yet, the first open loads and then expands the arrays.
        assertEquals(List.of("LOAD", "EXPAND"), managerRequests());
        RecyclerView list = list();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Remote Tone", ((TextView) list.getChildAt(3).findViewById(R.id.row_title)).getText().toString());
        // The expansion leaves the playlist on disk under this name, and the next open reads it.
        assertTrue(new File(app.getFilesDir(), "Audio76243_playlist.json").exists());

        controller.pause().stop().destroy();
        controller = null;
        pump();
        // Destroying the screen asks the manager to save, and that request follows LOAD and EXPAND
        // at index 2.
        assertEquals("SAVE", managerRequests().get(2));
        startedServices.clear();
        open();
        // On reopening, the saved file is used, so no EXPAND appears.
        assertEquals(List.of("LOAD", "SAVE"), managerRequests());
        assertEquals(4, list().getAdapter().getItemCount());

        // Refresh expands the arrays again.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        pump();
        assertEquals("EXPAND", managerRequests().get(2));
        // After the refresh's expand, the manager reports the list as saved.
        assertEquals(PlaylistStatus.SAVED, Audio76243_PlaylistManager.getStatus(screen));
    }

    @Test
    public void rowTapAndControlsDriveTheServiceAndFollowItsBroadcasts() {
        open();
        // The player bar takes the action bar's colour, so that its light controls show.
        assertEquals(ThemeUtils.getColorAttr(screen, R.attr.colorPrimary),
                ((android.graphics.drawable.ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        list().getChildAt(0).performClick();
        pump();
        // Tapping row 0 reaches the bound audio service through pump(), which runs its start
        // commands.
        assertTrue(audio.isPlaying());
        assertEquals("Chime", audio.getCurrentItem().title);
        assertTrue(text(R.id.track_title).startsWith("Chime"));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());

        click(R.id.next);
        assertEquals("Bell", audio.getCurrentItem().title);
        assertTrue(text(R.id.track_title).startsWith("Bell"));
        click(R.id.prev);
        assertEquals("Chime", audio.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms shows as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump();
        // Stop also resets the title and shows play again, which the next assertions check.
        assertTrue(audio.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatSwitchTheServiceAndPersist() {
        open();
        list().getChildAt(0).performClick();
        pump();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        // The repeat indicator cycles: the first press repeats the current track and the second
        // moves to all tracks.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        controller = null;
        pump();
        open();
        // The modes come back from the saved playlist after the screen is recreated, so the
        // shuffle press below turns shuffle off rather than on.
        Playlist reloaded = Audio76243_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, reloaded.shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamServerStatusOrTheFileTags() throws Exception {
        open();
        // Row 2 is a live stream whose status page is fetched on another thread, hence the await
        // for the dialog.
        contextItem(6, 2);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live Radio\n\nStand-in Band - Live Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Server online\nListeners: 3 (5 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbit/s",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
        info.dismiss();
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        screen.removeDialog(2);

        // Metadata is keyed by data source, and with the transform from setUp the key for this
        // asset is built from its start offset, the same key the screen's retriever produces for
        // this track.
        AssetFileDescriptor chime = app.getAssets().openFd("Audio76243/playlist_1/chime.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chime.getFileDescriptor(), chime.getStartOffset(),
                chime.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
        chime.close();
        contextItem(6, 0);
        // Waits for a new dialog that is showing, not the dismissed info dialog.
        await(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog tags = ShadowDialog.getLatestDialog();
        assertEquals("Chime", ((TextView) tags.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stand-in Band", ((TextView) tags.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, tags.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStreamWhoseStatusPageCouldNotBeFetchedIsNotAskedAgain() throws Exception {
        open();
        // The port is kept so the host can come back at the same address and the playlist's URLs
        // stay valid.
        int port = host.getPort();
        // With the host stopped, the status fetch fails.
        host.stop();
        contextItem(6, 2);
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();
        screen.removeDialog(2);

        // The status page is back, but the screen does not ask for it again.
        host = new StubHost(port, Paths.get("stubs/www"));
        contextItem(6, 2);
        await(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // The status text stays hidden even though the page can now be fetched.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsAlarmGoesThroughTheSettingsAndStoragePermissionsThenSetsTheCopy() throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op refused, setting an alarm first asks the user to allow it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        contextItem(3, 0);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button leads to the system write-settings screen with request code 50.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning with the op allowed moves on to the storage permission request, code 3.
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting storage lets the screen start SetRingtoneService, which pump() runs.
        pump();
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            // The default alarm URI now resolves to the copied track, and its content is expected
            // to be 4044 bytes long.
            assertEquals(4044, copy.readAllBytes().length);
        }

        contextItem(3, 2);
        // Row 2 is a live stream and is refused with a toast.
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheListeningToTextAndGotoCurrentTrackSaysThereIsNone() {
        open();
        contextItem(4, 3);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing a row from the context menu adds the track's URL on the host.
        assertEquals("Listening to Remote Tone " + host.url("/audio/Audio76243/remote_tone.wav"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        list().getChildAt(1).performClick();
        pump();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The share menu item uses the playing track, row 1, and its text carries no URL.
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boundCacheServiceGetsTheScreensCacheFilesAndRowStatesFollowPlayback() throws Exception {
        open();
        // Looks for the request that merges the shared audio_cache.dat into the screen's cache and
        // deletes it afterwards; that intent is only recorded, never run.
        boolean merged = false;
        for (Intent intent : startedServices) {
            merged |= intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())
                    && "audio_cache.dat".equals(intent.getStringExtra(P + "extra.FILENAME"))
                    && intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false);
        }
        assertTrue(merged);
        cache.setStatus("probe", CacheItem.CacheState.QUEUED);
        // A status set through the bound service shows up in the map registered as
        // Audio76243_cache.dat, so the screen has switched the service to its own cache file.
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheService.findCache("Audio76243_cache.dat").getStatus("probe"));

        list().getChildAt(0).performClick();
        pump();
        cache.setStatus("bell.wav", CacheItem.CacheState.DOWNLOADED);
        // Stopping and restarting the screen makes it bring its row states in line with playback
        // again.
        controller.pause().stop();
        pump();
        controller.restart().start().resume();
        pump();
        // Polls because those updates arrive asynchronously. The playing track is expected to be
        // PLAYING, and bell.wav is expected back at NONE.
        await(() -> cache.getStatus("chime.wav") == CacheItem.CacheState.PLAYING
                && cache.getStatus("bell.wav") == CacheItem.CacheState.NONE);
    }
}
