/*
 * Updates a saved audio cache map on a background worker thread and reports the outcome through
 * local broadcasts. A SET_DOWNLOADED intent carries a cache file name, a key and a path.
 * onHandleIntent loads the map, marks that key as an available download at that path, saves the
 * map back, and broadcasts SAVED, CANCELLED or ERROR with the request's extras copied over.
 * onStartCommand runs first on the main thread and puts the service in the foreground on Android O
 * and later. It handles CANCEL by flagging the task in cacheTask, which the worker checks after
 * the load and after the save.
 */
package com.mivorio.dev468896.app507958;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Volatile because the worker thread writes it in onHandleIntent while the main thread reads
     * it in onStartCommand and onDestroy; it is null when no load or save is in progress.
     */
    private volatile CancellableTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Lets onHandleIntent and onDestroy call stopForeground only after startForeground has run.
     */
    private boolean foregroundActive;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras, so a listener gets back the same key, path and file name it
     * asked about.
     */
    private void broadcastCancelled(Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev468896.app507958.AudioCacheUpdater.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) bcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Same shape as broadcastCancelled but with the ERROR action; used for a missing extra, a
     * failed load or a failed save.
     */
    private void broadcastError(Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.mivorio.dev468896.app507958.AudioCacheUpdater.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) bcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(bcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O, and onStartCommand posts a notification
        // only on those versions too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The low-importance channel with secret lock-screen visibility keeps the saving
            // notification silent and hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notMan.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Copying to a local avoids a race where the worker sets cacheTask to null between the
        // null check and cancel().
        CancellableTask task = cacheTask;
        if(task != null) {
            task.cancel();
            cacheTask = null;
        }
        if(foregroundActive) {
            stopForeground(true);
            foregroundActive = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each outcome leave the nested checks with break handling. This skips the
        // ERROR broadcast at the end of the branch but still reaches the stopForeground step
        // below.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev468896.app507958.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String tempFileName = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.AUDIO_CACHE_FILENAME");
                // If any of the three extras is null or empty, the branch falls through to the
                // ERROR broadcast without touching the map.
                if(tempFileName != null && tempFileName.length() > 0) {
                    String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.KEY");
                    if(key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.PATH");
                        if(path != null && path.length() > 0) {
                            AudioCacheMap audioCacheMap = new AudioCacheMap();
                            // One flag covers both the load and the save so a CANCEL handled on
                            // the main thread in onStartCommand can interrupt either.
                            final CancellableTask task = new CacheCancelFlag();
                            cacheTask = task;
                            try {
                                // Read the current cache map
                                audioCacheMap.load(this, tempFileName, task);

                                // The local reference stays valid if onDestroy clears cacheTask
                                // from another thread while the load runs.
                                if(task.isCancelled()) {
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    break handling;
                                }
                            }
                            catch(FileNotFoundException ignore) {
                                // No cache file yet
                            }
                            catch(IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                                cacheTask = null;
                                break handling;
                            }
                            // This is reached after a successful load or a missing file; the three
                            // setters record the key as an available download at the given path.
                            audioCacheMap.setPath(key, path);
                            audioCacheMap.setAvailable(key, true);
                            audioCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            // Write the updated cache map
                            if(tempFileName != null && tempFileName.length() > 0) {
                                try {
                                    // Passing the same task lets a CANCEL during the write be seen
                                    // here, so a cancelled save reports CANCELLED instead of
                                    // SAVED.
                                    audioCacheMap.save(this, tempFileName, task);
                                    if(task.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handling;
                                    }
                                    // Cleared before broadcasting, so a later CANCEL or onDestroy
                                    // finds no finished task to flag.
                                    cacheTask = null;

                                    Intent bcast = new Intent();
                                    bcast.setAction("com.mivorio.dev468896.app507958.AudioCacheUpdater.broadcast.SAVED");
                                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    if(intent != null) bcast.putExtras(intent.getExtras());
                                    broadcastManager.sendBroadcast(bcast);
                                    break handling;
                                }
                                catch(IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when an extra is missing or when the save threw an IOException.
                broadcastError(intent);
            } else if ("com.mivorio.dev468896.app507958.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
        // Runs after every handled intent, including CANCEL and unknown actions, so this request's
        // notification is removed once its work ends.
        if(foregroundActive) {
            stopForeground(true);
            foregroundActive = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gets no notification and no cancel handling.
        if(intent != null) {
            // On O and later a started service must call startForeground promptly, so the
            // notification is posted for every request, CANCEL included.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foregroundActive = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            if (action != null) {
                // CANCEL is acted on here because this runs on the main thread, while
                // onHandleIntent may still be busy with an earlier request on the worker.
                if (action.equals("com.mivorio.dev468896.app507958.AudioCacheUpdater.action.CANCEL")) {
                    CancellableTask task = cacheTask;
                    if (task != null) task.cancel();
                    stopForeground(true);
                    foregroundActive = false;
                    // Once the service stops, onDestroy cancels any task still stored in
                    // cacheTask.
                    stopSelf();
                }
            }
        }
        // The superclass queues the intent for onHandleIntent, so a CANCEL also arrives there
        // later and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
