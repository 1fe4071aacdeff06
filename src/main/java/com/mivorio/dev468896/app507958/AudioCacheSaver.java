/*
 * Worker service that writes one cache map to its app-private file on a background thread and
 * reports the outcome to local receivers. On API 26 and later, onStartCommand posts the foreground
 * notification before the intent is queued. onHandleIntent then looks up the map, saves it under a
 * fresh cancel flag and broadcasts the result, and onDestroy cancels a save that is still running
 * through that flag.
 */
package com.mivorio.dev468896.app507958;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that saves the map AudioCacheService.findCache(FILENAME) to the cache file
 * FILENAME and reports SAVED, CANCELLED or ERROR as a local broadcast carrying FILENAME.
 * It is started with startForegroundService, on the "audio_cache" channel AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * volatile because onDestroy reads it on the main thread while onHandleIntent sets and clears
     * it on the worker thread.
     */
    private volatile CancellableTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling makes AudioCacheMap.save return before it writes the file, as long as it is
        // still collecting entries.
        CancellableTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From API 26, a service started with startForegroundService must call startForeground
        // soon after it starts, so the notification is posted here, before the work begins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
        // A name with no registered map leaves result at ERROR, and the broadcast is still sent.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "ERROR";
        CancellableTask task = cacheTask = new CacheCancelFlag();
        try {
            if (map != null) {
                map.save(this, filename, task);
                // save returns normally when cancelled, so the flag is checked afterwards to tell
                // CANCELLED from SAVED.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared before the broadcast, so a later onDestroy has no finished task to cancel.
        cacheTask = null;
        Intent bcast = new Intent("com.mivorio.dev468896.app507958.AudioCacheSaver.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed on here, unlike AudioCacheLoader, which copies all the request's
        // extras.
        bcast.putExtra("com.mivorio.dev468896.app507958.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(bcast);
    }
}
