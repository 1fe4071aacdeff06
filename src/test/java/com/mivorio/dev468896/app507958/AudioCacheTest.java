package com.mivorio.dev468896.app507958;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubhost.StubHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix; the receiver strips it, so actions are compared by their short names.
     */
    private static final String PKG = "com.mivorio.dev468896.app507958.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** actions of the FileDownloader and AudioCache broadcasts, without the package prefix */
    private final List<String> actions = new ArrayList<>();
    /**
     * FROM_URI extras of AudioCache ERROR broadcasts, in order of arrival.
     */
    private final List<String> errorUris = new ArrayList<>();
    private StubHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The cache needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new StubHost(0, Paths.get("stubs/www"));
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Only these seven actions are recorded, and each must carry the default category to match
        // the filter.
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.ERROR"}) {
            filter.addAction(PKG + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().substring(PKG.length()));
                if (intent.getAction().endsWith("AudioCache.broadcast.ERROR")) {
                    errorUris.add(intent.getStringExtra(PKG + "extra.FROM_URI"));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Intent nextStarted() {
        // Returns null once no started intent is left.
        return shadowOf(app).getNextStartedService();
    }

    /** Does the work of a started IntentService on this thread, then delivers its broadcasts. */
    private void run(Intent intent) {
        // Dispatches on the class-name suffix, and any other component is run as an
        // AudioCacheUpdater.
        String name = intent.getComponent().getShortClassName();
        if (name.endsWith("FileDownloader")) {
            Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.endsWith("AudioCacheLoader")) {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.endsWith("AudioCacheSaver")) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        }
        // Local broadcasts are delivered on the main looper, so they reach the receiver only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers broadcasts until the action has come n times (10 s at most). */
    private void await(String action, int n) {
        // Busy-waits for at most 10 s and does not fail by itself; the assertions that follow
        // catch a timeout.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && actions.stream().filter(action::equals).count() < n; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String download(String path) {
        String url = host.url(path);
        // A DOWNLOAD command makes the service start one FileDownloader, which is then run on this
        // thread.
        service.onStartCommand(new Intent(PKG + "AudioCache.action.DOWNLOAD").putExtra(PKG + "extra.FROM_URI", url), 0, 1);
        run(nextStarted());
        return url;
    }

    @Test
    public void downloadRequestEndsInFileOnDisk() throws Exception {
        String url = download("/cache/episode.mp3");
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.available);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/cache/episode.mp3")),
                Files.readAllBytes(Paths.get(item.fileName)));
        // A complete download broadcasts DOWNLOADING, at least one PROGRESS and DOWNLOADED, in
        // that order, and nothing else.
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), actions);
        // Returns true without starting another download because the entry is already downloaded.
        assertTrue(service.download(url, false)); // already in the cache: nothing to download
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapSurvivesSaveAndLoadIntoFreshService() {
        String url = host.url("/cache/episode.mp3");
        service.switchTo("t_cache.dat");
        run(nextStarted()); // loader: no file yet
        service.setProgress(url, 42, CacheItem.CacheState.PAUSED);
        AudioCacheService.saveCache(app, service);
        run(nextStarted()); // saver
        // Dropping the in-memory map forces the fresh service to read the saved file.
        AudioCacheService.putCache("t_cache.dat", null); // forget the map in memory

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchTo("t_cache.dat");
        run(nextStarted()); // loader
        assertEquals(42, fresh.getProgress(url));
        assertEquals(CacheItem.CacheState.PAUSED, fresh.getStatus(url));
    }

    @Test
    public void deleteRemovesFileAndEntry() {
        // Runs AsyncTasks inline, so the deletion has finished when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String url = download("/cache/episode.mp3");
        File file = new File(service.getPath(url));
        service.onStartCommand(new Intent(PKG + "AudioCache.action.DELETE").putExtra(PKG + "extra.FROM_URI", url), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isAvailable(url));
        assertTrue(actions.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        Path dir = Files.createTempDirectory("cache");
        try (RandomAccessFile big = new RandomAccessFile(dir.resolve("big.mp3").toFile(), "rw")) {
            // 64 << 20 is 67108864 bytes (64 MiB), large enough that the download is still running
            // when the cancel arrives.
            big.setLength(64 << 20);
        }
        StubHost bigHost = new StubHost(0, dir);
        String url = bigHost.url("/big.mp3");
        service.download(url, false);
        Intent request = nextStarted();
        String queued = host.url("/cache/episode.mp3");
        service.download(queued, false);
        Intent queuedRequest = nextStarted();
        // The downloads run on the IntentService's own thread, as in the app.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create();
        // Both requests go to one IntentService, whose single worker runs them in turn, so the
        // queued download waits behind the large one.
        downloader.get().onStartCommand(request, 0, 1);
        downloader.get().onStartCommand(queuedRequest, 0, 2);
        // Waits for the first progress report so that the cancel hits a running download.
        await("FileDownloader.broadcast.PROGRESS", 1);
        service.cancelDownload(url);
        // The cancel request the service started is handed to the same downloader.
        downloader.get().onStartCommand(nextStarted(), 0, 3);
        await("FileDownloader.broadcast.CANCELLED", 1); // from the stopped download
        await("FileDownloader.broadcast.DOWNLOADED", 1); // the queued download still runs
        downloader.destroy();
        bigHost.stop();
        Files.delete(dir.resolve("big.mp3"));
        // The partial file at the target path is removed.
        assertFalse(new File(request.getStringExtra(PKG + "extra.TO_PATH")).exists());
        assertEquals(1, actions.stream().filter("FileDownloader.broadcast.DOWNLOADED"::equals).count());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(queued));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(url));
        assertTrue(actions.contains("AudioCache.broadcast.CANCELLED"));
    }

    @Test
    public void htmlAnswerOrRefusedConnectionEndsInError() throws Exception {
        // The host answers this path with an HTML page.
        String page = download("/cache/page.html");
        // Starting and then stopping a host gives a port with nothing listening, so the connection
        // is refused.
        StubHost gone = new StubHost(0, Paths.get("stubs/www"));
        String refused = gone.url("/cache/episode.mp3");
        gone.stop();
        service.download(refused, false);
        run(nextStarted());
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(page));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(refused));
        // Both failures broadcast ERROR, in the order the downloads ran.
        assertEquals(Arrays.asList(page, refused), errorUris);
    }

    @Test
    public void downloadForInactiveCacheFileIsRecordedThere() throws Exception {
        service.switchTo("a_cache.dat");
        run(nextStarted()); // loader: no file yet
        service.download(host.url("/cache/episode.mp3"), false);
        Intent request = nextStarted();
        service.switchTo("b_cache.dat");
        run(nextStarted()); // saver of a_cache.dat
        run(nextStarted()); // loader of b_cache.dat
        run(request); // the download finishes while b_cache.dat is active
        run(nextStarted()); // AudioCacheUpdater SET_DOWNLOADED
        String url = request.getStringExtra(PKG + "extra.FROM_URI");
        // The finished download is not added to the active b_cache.dat map.
        assertFalse(service.contains(url));
        AudioCacheMap a = new AudioCacheMap();
        // A map loaded straight from a_cache.dat shows the download recorded there, with its
        // target path.
        a.load(app, "a_cache.dat", new CacheCancelFlag());
        assertTrue(a.isAvailable(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.getStatus(url));
        assertEquals(request.getStringExtra(PKG + "extra.TO_PATH"), a.getPath(url));
    }
}
