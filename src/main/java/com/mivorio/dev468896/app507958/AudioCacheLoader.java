package com.mivorio.dev468896.app507958;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the cache file FILENAME into a new AudioCacheMap, publishes it with
 * AudioCacheService.putCache and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as a local
 * broadcast carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private volatile CancellableTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        CancellableTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = new AudioCacheMap();
        CancellableTask task = cacheTask = new CacheCancelFlag();
        try {
            map.load(this, filename, task);
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                // The service's LOADED handler looks the map up with findCache.
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        cacheTask = null;
        Intent bcast = new Intent("com.mivorio.dev468896.app507958.AudioCacheLoader.broadcast." + result);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(bcast);
    }
}
