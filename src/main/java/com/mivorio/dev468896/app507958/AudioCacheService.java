/*
 * Runs an Android service that keeps a map of audio downloads keyed by a string such as a URL,
 * starts FileDownloader for missing files and reports changes through in-app local broadcasts. The
 * active AudioCacheMap lives in the cache field and is also registered by cache file name in the
 * static cacheMaps. That lets switchTo park one map and load or adopt another, and lets the saver,
 * loader and updater services reach maps by name. Work goes to those services by start intents,
 * and their results come back as broadcasts to the inner receivers, which update the map and the
 * pending set. A counter of active downloads keeps the service in the foreground with a progress
 * notification; at zero the map is saved if a status changed since the last save, and the
 * notification is removed.
 */
package com.mivorio.dev468896.app507958;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheList {
	/**
	 * loadingFileName and savingFileName hold the cache file name whose load or save is in flight
	 * and block a second request for the same name. currentFileName names the map held in cache
	 * and is stamped on each download so results can be matched back. pendingFileName is cleared
	 * by loadFile and is loaded by the saver receiver once a save ends, when it is non-empty.
	 */
	private String loadingFileName, currentFileName="", pendingFileName="", savingFileName;
	/**
	 * Static, so maps registered by name outlive a single service instance within the process;
	 * putCache creates it lazily as a ConcurrentHashMap, and until then findCache treats every
	 * name as unknown.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Keys handed to FileDownloader that have not yet reported completion, cancellation or error;
	 * created lazily by trackDownload and reset to null as soon as it empties, so null and empty
	 * mean the same.
	 */
	private Set<String> pendingDownloads;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Obtained in onCreate; every broadcast this service sends or listens to goes through this
	 * LocalBroadcastManager, so they stay within the app's process.
	 */
	LocalBroadcastManager broadcastManager;

	private CacheList.StatusListener listener;

	/**
	 * Compared by isChanged: lastChangeTime is stamped by status changes and by loads or merges,
	 * lastSaveTime only when the saver confirms a save of savingFileName. Both start at zero, so
	 * nothing counts as changed before the first stamp.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * capacity of a newly created cache
	 * @return int 
	 */
	static int defaultCapacity() {
		// Every AudioCacheMap this service creates, in the field initializer, onCreate and
		// switchCache, gets this capacity.
		return 1024; 
	}
	
	/**
	 * called when the deletion of a file is finished
	 */
	private AudioCacheMap.FileDeletionListener deletionListener = new AudioCacheMap.FileDeletionListener() {
		@Override
		public void onDeleted(String key, String path, boolean deleted) {
			// A successful deletion becomes a DELETED broadcast, a failed one an ERROR broadcast
			// whose message names the path.
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so deletionListener is already set here while
	 * statusChangeListener, declared further down, is still null; onCreate attaches the status
	 * listener to this map.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deletionListener);

	@Override
	public int getProgress(String key) {
		if (cache != null) {
			return cache.getProgress(key);
		}
		// cache == null after the service has been destroyed
		return -1;
	}

	public void setProgress(String key, int progress) {
		// Like the other delegating members, the setters do nothing once onDestroy has cleared
		// cache.
		if (cache == null) {
			return;
		}
		cache.setProgress(key, progress);
	}

	public void setProgress(String key, int progress, CacheItem.CacheState status) {
		if (cache == null) {
			return;
		}
		cache.setProgress(key, progress, status);
	}
	
	public void setStatus(String key, CacheItem.CacheState status) {
		if (cache == null) {
			return;
		}
		cache.setStatus(key, status);
	}

	/**
	 * Tells local listeners that key finished downloading to toPath; sent both for downloads in
	 * the current map and for those recorded by AudioCacheUpdater.
	 */
	void broadcastDownloaded(String key, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 *
	 * @param key String as file identifier (e.g. url)
	 * @param autoplay bool
	 * @return boolean whether the file is pending, already cached or has been queued for download
	 */
	public boolean download(String key, boolean autoplay) {
		// Short form: never overwrites an existing file and passes no autoplay handler.
		return download(key, false, autoplay, null);
	}

	/**
	 * Returns true when the key is already pending, already present on disk, or newly queued;
	 * false after destroy, for a null or empty key, or when storage is unavailable. Only the
	 * queued path starts FileDownloader and counts an active download.
	 */
	public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent handler) {
		// Checked first so a repeat request for a key in flight neither re-queues it nor counts a
		// second active download.
		if (isPending(key)) {
			return true;
		}

		if (cache == null) {
			return false;
		}
		
		if (key == null || key.length() <= 0) {
			return false;
		}

		// With overwrite false, an entry marked available is reused only if its file still exists;
		// if the file is gone the code falls through and downloads it again to a freshly generated
		// path.
		if (!overwrite && cache.isAvailable(key)) {
			String path = cache.getPath(key);
			File f = new File(path);
			if (f.exists()) {
				cache.setStatus(key, CacheItem.CacheState.READY);

				broadcastAlreadyInCache(key, path);
				return true;
			}
		}
		
		// Storage is checked only for new downloads; reusing a file already on disk goes ahead
		// without it.
		if (!StorageUtils.isStorageAvailable()) {
			return false;
		}
		// Setting QUEUED fires statusChangeListener, which stamps lastChangeTime, so the map gets
		// saved once the downloads drain.
		cache.setStatus(key, CacheItem.CacheState.QUEUED);
		
		File f = new File(cache.getDirectory());
		f.mkdirs();
		
		// The path stored in the map is read back for the intent, so FileDownloader writes exactly
		// where the map expects the file.
		String path = cache.generatePath(key);
		cache.setPath(key, path);
		
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.TO_PATH", cache.getPath(key));
		intent.putExtra("com.mivorio.dev468896.app507958.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", autoplay);
		// currentFileName travels with the request and comes back in the downloader's broadcasts,
		// where it decides whether the result belongs to the map that is current at that moment.
		intent.putExtra("com.mivorio.dev468896.app507958.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.TIMESTAMP", System.currentTimeMillis());
		if (handler != null) {
			intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", handler);
		}
		intent.putExtra("com.mivorio.dev468896.app507958.extra.OVERWRITE", overwrite);
		ArrayList<String>unacceptableMimes = new ArrayList<String>();
		unacceptableMimes.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev468896.app507958.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
		// Every download handed to the downloader counts one active download and keeps the
		// service in the foreground. The receivers count it back down.
		showNotification(getNotificationBuilder().setContentText("").build());
		startService(intent);

		// Tracked after startService; the receivers remove the key and count activeDownloads down
		// when the downloader reports DOWNLOADED, CANCELLED or ERROR.
		trackDownload(key);
		return true;
	}
	
	@Override
	public CacheItem.CacheState getStatus(String key) {
		if (cache == null) {
			return CacheItem.CacheState.NONE;
		}
		return cache.getStatus(key);
	}

	public String getDirectory() {
		if (cache == null) {
			return "";
		}
		return cache.getDirectory();
	}

	/**
	 * Sent after the file behind key has been removed, from deleteCache or from the map's deletion
	 * listener.
	 */
	void broadcastDeleted(String key, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	public void setAvailable(String key, boolean available) {
		if (cache == null) {
			return;
		}
		cache.setAvailable(key, available);
	}

	/**
	 * Failure notice used when a cache save or load fails; it carries no FROM_URI or ERROR_MESSAGE
	 * extra, only FILE.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks AudioCacheLoader to read the saved map for filename. A repeat call for the name already
	 * loading is dropped; the loader receiver clears loadingFileName when the load is cancelled or
	 * fails, or on LOADED for the current file.
	 */
	void loadFile(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (filename.equals(loadingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(intent);

		// A direct load satisfies a deferred one for the same name, so the saver receiver will not
		// start it again.
		if (filename.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * Folds a saved map named filename into the current one through AudioCacheLoader's
	 * merge-and-delete mode; the result arrives as LOADED with MERGE_AND_DELETE set. Unlike
	 * loadFile it does not set loadingFileName.
	 */
	public void mergeAndDelete(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		// Names that earlier turned out missing, or were already merged and deleted, are skipped
		// without starting the loader.
		if (isMarkedNotFound(this, filename)) {
			return;
		}
		// The current map is not merged into itself.
		if (filename.equals(currentFileName)) {
			return;
		}

		// we reuse the AudioCacheLoader with the merge-and-delete flag
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	/**
	 * Per-key error; message may be null, which the downloader receiver passes when the downloader
	 * sent no message.
	 */
	void broadcastError(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes filename the current cache. The same name does nothing; with no current name the
	 * unnamed map's entries are merged into the target; otherwise the current map is registered
	 * and saved under its name before switching without merge. If the service has been destroyed,
	 * cache is null and the switch goes ahead without persisting.
	 */
	public void switchTo(String filename) {
		if (filename.length() <= 0) {
			return;
		}

		if (cache != null) {
			if (filename.equals(currentFileName)) {
				// new filename equals filename for currently used cache
				return;
			}

			if (currentFileName == null || currentFileName.length() <= 0) {
				switchCache(filename, true);
				return;
			}

			// if there is a current filename and a current cache, remember the cache for later
			persistCurrent();
		}

		switchCache(filename, false);
	}

	/**
	 * False before any download is tracked, after the set was emptied, or for a null key.
	 */
	boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Called both when a download is queued and when FileDownloader reports DOWNLOADING, so a key
	 * queued before a switch becomes pending here too; ArraySet ignores duplicates.
	 */
	private void trackDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	// starts a notification that will be shown until there are no outstanding downloads
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and reused, so each build carries the last content text and progress set on it;
	 * download resets the text before a new notification is shown. The channel id matches the
	 * channel created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Counts one active download and enters the foreground again under a fixed id, replacing any
	 * notification already shown; PROGRESS updates later reuse the same id through
	 * notificationManager.
	 */
	private void showNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves the current map under filename, whatever map that name was previously bound to.
	 */
	private void startSave(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Only keys that are QUEUED or DOWNLOADING are cancelled. The request goes to FileDownloader
	 * as a CANCEL action; status and the active-download counter change only when its CANCELLED
	 * broadcast arrives.
	 */
	public void cancelDownload(String key) {
		if (cache == null || key == null || key.length()<=0) {
			return;
		}

		CacheItem.CacheState status = cache.getStatus(key);
		if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
			return;
		}
		Intent intent = new Intent("com.mivorio.dev468896.app507958.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.mivorio.dev468896.app507958.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(intent);
	}

	/**
	 * Returns false after destroy, for a null or empty key, without storage, or when the entry is
	 * not marked available; otherwise true, even though an existing file is deleted asynchronously
	 * and the outcome is reported later as DELETED or ERROR.
	 */
	public boolean deleteCache(final String key) {
		if (cache == null || key == null || key.length()<=0) {
			return false;
		}
		
		if (!StorageUtils.isStorageAvailable()) {
			return false;
		}

		if (!cache.isAvailable(key)) {
			// no need to delete a file that is not available
			return false;
		}
		final String path = cache.getPath(key);
		// An available entry with no stored path counts as deleted without touching the map.
		if (path == null || path.length() <= 0) {
			return true;
		}

		File f = new File(path);
		boolean exists = f.exists();
		// In both branches the entry ends up unavailable with status READY; only the asynchronous
		// branch broadcasts.
		if (exists) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean result) {
					if (result) {
						cache.setAvailable(key, false);
						cache.setStatus(key, CacheItem.CacheState.READY);
						broadcastDeleted(key, path);
					} else {
						broadcastError(key, getString(R.string.unable_to_delete_file, path));
					}
				}
			}).execute(path);
		} else {
			// file is already gone
			cache.setAvailable(key, false);
			cache.setStatus(key, CacheItem.CacheState.READY);
		}
		return true;
	}

	public boolean contains(String key) {
		if (cache == null) {
			return false;
		}
		return cache.contains(key);
	}

	public boolean isAvailable(String key) {
		if (cache == null) {
			return false;
		}
		return cache.isAvailable(key);
	}

	public String getPath(String key) {
		if (cache == null) {
			return "";
		}
		return cache.getPath(key);
	}

	public String getTempPath(String key) {
		if (cache == null) {
			return "";
		}
		return cache.getTempPath(key);
	}

	/** the file of a CacheItem's stored path; a relative path lies in the cache directory */
	public static String getFilePath(String path) {
		// For example, a stored path "a.mp3" becomes the cache directory joined with "a.mp3",
		// while "/storage/x/a.mp3" is returned unchanged.
		return new File(path).isAbsolute() ? path : new File(AudioCacheMap.getDirectory(), path).getPath();
	}

	/**
	 * Returns CacheItem.empty() rather than null once the service has been destroyed.
	 */
	public CacheItem getItem(String key) {
		if (cache == null) {
			return CacheItem.empty();
		}
		return cache.getItem(key);
	}

	/**
	 * Announces that the saved map for filename has been loaded or merged into the current cache.
	 */
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for cancelled saves and loads of a cache file; download cancellations use the CANCELLED
	 * action with FROM_URI instead.
	 */
	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes the map registered under filename current. When none is registered, a new empty map is
	 * registered and the saved copy is requested from the loader; merge has no effect then, and
	 * the loader receiver calls back later with merge true. When one exists it is rebound to this
	 * service's listeners and, if merge is set and it is a different object, first receives the
	 * current entries.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap newCache = findCache(filename);
		if (newCache == null) {
			newCache = new AudioCacheMap(defaultCapacity(), deletionListener);
			newCache.statusListener = statusChangeListener;

			cache = newCache;
			putCache(filename, cache);
			
			// try to load saved cache
			loadFile(filename);
		} else {
			// update the newCache's listeners
			newCache.deletionListener = deletionListener;
			newCache.statusListener = statusChangeListener;
			// move the opened cache information to the new cache
			if (merge && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		// Set after cache has been swapped, so both fields change together at the end of the
		// switch.
		this.currentFileName = filename;
	}
	
	/**
	 * Reads the notfound_ flag that markNotFound stores in the service's private preferences;
	 * false for null or empty names.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename == null || filename.length() <=0) {
			return false;
		}
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) {
			return false;
		}
		return sp.getBoolean("notfound_" + filename, false);
	}
	
	/**
	 * Written with apply(), so the flag is stored asynchronously; no member of this class clears
	 * it, so a marked name stays excluded from mergeAndDelete.
	 */
	private static void markNotFound(Context context, String filename) {
		// remember in the preferences that the file was not found
		if (filename == null || filename.length() <=0) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor ed = sp.edit();
		if (ed == null) {
			return;
		}
		ed.putBoolean("notfound_" + filename, true);
		ed.apply();
	}

	/**
	 * Static lookup by cache file name; null for null or empty names and before any map has been
	 * registered.
	 */
	public static AudioCacheMap findCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return null;
		}
		if (cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	/**
	 * Registers cache under filename, or removes the entry when cache is null; null or empty names
	 * are ignored.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {		
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (cache != null) {
			cacheMaps.put(filename, cache);
		} else {
			cacheMaps.remove(filename);
		}
	}
	
	/**
	 * Starts AudioCacheSaver as a foreground service for filename. A call for the name already
	 * being saved is dropped; savingFileName is cleared by the saver receiver on SAVED, CANCELLED
	 * or ERROR, and on receiver setup and teardown.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cache == null) {
			return;
		}
		if (filename.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		
		// Registered before the saver starts so the map is reachable by name in cacheMaps when the
		// saver runs.
		putCache(filename, cache);
		
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FILENAME", filename);
		savingFileName = filename;
		ContextCompat.startForegroundService(this, intent);
	}
	
	/**
	 * Reported when download finds the file already present instead of downloading it.
	 */
	void broadcastAlreadyInCache(String key, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a status change at 5000 ms after a save at 4000 ms gives true; a SAVED broadcast at
	 * 6000 ms makes it false until the next change.
	 */
	private boolean isChanged() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	// saves directly if the service is available, otherwise through a start intent
	static void saveCache(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
			return;
		}
		// Without a live instance the request goes through onStartCommand's SAVE_CACHE branch with
		// ONLY_IF_CHANGED set, which falls back to currentFileName because no FILENAME extra is
		// given.
		Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.ONLY_IF_CHANGED", true);
		context.startService(intent);
	}

	/**
	 * Saves the current map under currentFileName when isChanged; startSaver then ignores an empty
	 * name or a destroyed cache.
	 */
	private void saveIfChanged() {
		if (isChanged()) {
			System.currentTimeMillis();
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Called by switchTo before leaving a named map, so that map stays reachable by name and its
	 * contents are written out before cache points elsewhere.
	 */
	private void persistCurrent() {
		// remember the current AudioCacheMap for later
		putCache(currentFileName, cache);
		
		// remember the AudioCacheMap on disk
		startSave(currentFileName);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a missing map or the shared EMPTY instance, so the status listener set below is
		// not attached to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCapacity(), deletionListener);
		}
		cache.statusListener = statusChangeListener;

		if (downloaderReceiver == null) {
			// register broadcast receiver for FileDownloader
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				// register broadcast receiver
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			// register broadcast receiver
			IntentFilter intentFilterSaver = new IntentFilter("com.mivorio.dev468896.app507958.AudioCacheSaver.broadcast.SAVED");
			intentFilterSaver.addAction("com.mivorio.dev468896.app507958.AudioCacheSaver.broadcast.CANCELLED");
			intentFilterSaver.addAction("com.mivorio.dev468896.app507958.AudioCacheSaver.broadcast.ERROR");
			intentFilterSaver.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilterSaver);
				// A freshly registered receiver starts with no save in flight, so the name check
				// in startSaver is not blocked by a leftover name; loadingFileName is reset the
				// same way below.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			// register broadcast receiver
			IntentFilter intentFilterLoaded = new IntentFilter("com.mivorio.dev468896.app507958.AudioCacheLoader.broadcast.LOADED");
			intentFilterLoaded.addAction("com.mivorio.dev468896.app507958.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilterLoaded.addAction("com.mivorio.dev468896.app507958.AudioCacheLoader.broadcast.CANCELLED");
			intentFilterLoaded.addAction("com.mivorio.dev468896.app507958.AudioCacheLoader.broadcast.ERROR");
			intentFilterLoaded.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilterLoaded);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			// register broadcast receiver for AudioCacheUpdater
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				// register broadcast receiver
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			// unregister broadcast receiver
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			// unregister broadcast receiver
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			// unregister broadcast receiver
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			// unregister broadcast receiver
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();

		if (cache != null) {
			cache.statusListener = null;
			cache.deletionListener = null;
		}
		// The map is first detached from this instance's listeners, so a map kept in cacheMaps no
		// longer calls into the destroyed service; afterwards every delegating member returns its
		// default.
		cache = null;

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// must return true if onRebind should be called instead of onBind (if onBind has been called on the service at least once)
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev468896.app507958.AudioCache.action.START")) {
			
		} else if (action.equals("com.mivorio.dev468896.app507958.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
			if ( (filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev468896.app507958.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED false the save runs whether or not anything changed.
			if (!onlyIfChanged || isChanged()) {
				startSave(filename);
			}

		} else if (action.equals("com.mivorio.dev468896.app507958.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
			if ( (filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			loadFile(filename);

		} else if (action.equals("com.mivorio.dev468896.app507958.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev468896.app507958.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
			PendingIntent handler = intent.getParcelableExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, handler);

		} else if (action.equals("com.mivorio.dev468896.app507958.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
			deleteCache(key);

		}
		
		// START_NOT_STICKY: the system does not recreate the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Broadcasts status changes and additionally calls the service's listener.
	 */
	private CacheList.StatusListener statusChangeListener = new CacheList.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			// Each status change marks the map as changed for isChanged, then is rebroadcast as
			// STATUS_CHANGE with the state's enum name and the key.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev468896.app507958.extra.STATUS", state.name());
			intent.putExtra("com.mivorio.dev468896.app507958.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			
			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * receives the progress, result, cancellation and errors of downloads
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts. A result is
	 * handled for the current map when its AUDIO_CACHE_FILENAME equals currentFileName or the
	 * current map already holds the key; otherwise DOWNLOADING, PROGRESS, CANCELLED and ERROR are
	 * dropped, while DOWNLOADED is handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * handles messages sent from FileDownloader
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.AUDIO_CACHE_FILENAME");
			// Example: a download queued while currentFileName was "a" reports "a"; if
			// switchTo("b") ran meanwhile, isCurrentCache is false and the event counts for the
			// current map only if map "b" contains the key.
			final boolean isCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

			if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}

				// ignore downloads that belong neither to the current cache file nor to the map
				if (!isCurrentCache && !cache.contains(key)) {
					return;
				}

				String path = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.TO_PATH");

				cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
				// Tracking again here makes the key pending even if it was queued before a switch,
				// so isPending(key) holds when its result arrives.
				trackDownload(key);

				Intent out = new Intent();
				out.setAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADING");
				out.addCategory(Intent.CATEGORY_DEFAULT);
				out.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", key);
				out.putExtra("com.mivorio.dev468896.app507958.extra.TO_PATH", path);

				broadcastManager.sendBroadcast(out);
			}

			if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// cache is current or contains the key
					if (isCurrentCache || cache.contains(key)) {
						String path = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.TO_PATH");

						// Available is set before status, so the DOWNLOADED status change reaches
						// listeners with the entry already marked available.
						cache.setAvailable(key, true);
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

						// autoplay
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
						// The autoplay PendingIntent was attached by download and travelled
						// through FileDownloader; a cancelled PendingIntent is ignored.
						if (autoplay) {
							PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT");
							if (pending != null) {
								try {
									pending.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// A result counts activeDownloads down when it belongs to the current
						// cache file or its key was pending; the pending key is removed in that
						// case.
						boolean isPending = false;
						// notification
						if (isCurrentCache || isPending(key)) {
							isPending = true;
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
						}

						broadcastDownloaded(key, path);

						if (isPending) {
							activeDownloads--;
							// At zero the counter is clamped, the map saved if it changed, and
							// stopForeground(true) removes the download notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// downloads for another cache file are recorded by AudioCacheUpdater
					if (!isCurrentCache) {
						// A download stamped with another cache file is recorded in that file by
						// AudioCacheUpdater; all original extras are copied along with the
						// explicit filename, key and path. A key the current map also contains
						// runs through both branches.
						String path = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.TO_PATH");
						if (audioCacheFilename == null || audioCacheFilename.isEmpty()
								|| key == null || key.isEmpty()
								|| path == null || path.isEmpty()) {
							return;
						}

						Intent intentUpdater = new Intent("com.mivorio.dev468896.app507958.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							intentUpdater.putExtras(intent.getExtras());
						}
						intentUpdater.putExtra("com.mivorio.dev468896.app507958.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
						intentUpdater.putExtra("com.mivorio.dev468896.app507958.extra.KEY", key);
						intentUpdater.putExtra("com.mivorio.dev468896.app507958.extra.PATH", path);

						ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
					}
				}
				return;
			}

			if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}

				// ignore downloads that belong neither to the current cache file nor to the map
				if (!isCurrentCache && !cache.contains(key)) {
					return;
				}

				long progress_bytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.PROGRESS_BYTES", 0);
				long total_bytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.TOTAL_BYTES", 0);

				// show only the file name of the target path
				String path = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.TO_PATH");
				if (path == null) {
					path = "";
				} else {
					// Example: "/data/cache/a1.mp3" becomes "a1.mp3"; a path without '/' falls
					// back to the last '\\'; a path with neither is shown whole.
					int slashIndex = path.lastIndexOf('/');
					if (slashIndex < 0) {
						slashIndex = path.lastIndexOf('\\');
					}
					if (slashIndex >= 0) {
						path = path.substring(slashIndex + 1);
					}
				}

				// Progress is shown as a determinate bar in bytes, built on the reused builder so
				// the title and flags carry over.
				Notification notification = getNotificationBuilder()
						.setContentText(path)
						.setProgress((int) total_bytes, (int) progress_bytes, false)
						.build();

				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}

			if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}

				// ignore downloads that belong neither to the current cache file nor to the map
				if (!isCurrentCache && !cache.contains(key)) {
					return;
				}

				// Same ownership test as DOWNLOADING; the rebroadcast carries only FROM_URI.
				cache.setStatus(key, CacheItem.CacheState.CANCELLED);
				broadcastManager.sendBroadcast(new Intent("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", key));

				// notification
				boolean isPending = false;
				if (isCurrentCache || isPending(key)) {
					isPending = true;
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
				}
				if (isPending) {
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}

				// ignore downloads that belong neither to the current cache file nor to the map
				if (!isCurrentCache && !cache.contains(key)) {
					return;
				}

				cache.setStatus(key, CacheItem.CacheState.ERROR);

				String err_msg = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
				if (err_msg != null && err_msg.length() > 0) {
					Intent out = new Intent();
					out.setAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR");
					out.addCategory(Intent.CATEGORY_DEFAULT);
					out.putExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE", err_msg).putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", key);
					broadcastManager.sendBroadcast(out);
				} else {
					// Without a message from the downloader the ERROR broadcast still carries the
					// key, with a null ERROR_MESSAGE.
					broadcastError(key, null);
				}

				// notification
				boolean isPending = false;
				if (isCurrentCache || isPending(key)) {
					isPending = true;
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
				}
				if (isPending) {
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}

	}

	/**
	 * Handles AudioCacheSaver results only for the name in savingFileName; results for other names
	 * are ignored. Each outcome clears savingFileName so the same name can be saved again, then
	 * starts the deferred load in pendingFileName, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev468896.app507958.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}

				// Only a confirmed save advances lastSaveTime, so after a cancelled or failed save
				// isChanged stays true and the next saveIfChanged tries again.
				lastSaveTime = System.currentTimeMillis();

				Intent outIntent = new Intent();
				outIntent.setAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.SAVED");
				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outIntent.putExtra("com.mivorio.dev468896.app507958.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(outIntent);

				savingFileName = "";

				// load the pending file, if any
				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadFile(pendingFileName);
					pendingFileName = "";
				}

				return;
			}

			if ("com.mivorio.dev468896.app507958.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}

				broadcastCancelled(filename);

				savingFileName = "";

				// load the pending file, if any
				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadFile(pendingFileName);
					pendingFileName = "";
				}

				return;
			}

			if ("com.mivorio.dev468896.app507958.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}

				broadcastError();

				savingFileName = "";

				// load the pending file, if any
				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadFile(pendingFileName);
					pendingFileName = "";
				}

				return;
			}

		}
	}

	/**
	 * Handles AudioCacheLoader results. Plain loads are accepted only for currentFileName on
	 * LOADED, or for loadingFileName on CANCELLED, FILE_NOT_FOUND and ERROR; results flagged with
	 * MERGE_AND_DELETE take separate paths.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev468896.app507958.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
				if (filename == null || filename.length() <= 0) {
					return;
				}

				// file has been loaded into an existing or newly created cache
				
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev468896.app507958.extra.MERGE_AND_DELETE", false);
				// Merge: the map found under filename takes in the current entries, becomes the
				// current cache and is registered under currentFileName; then its saved file is
				// deleted, the name marked not found and its cacheMaps entry dropped. When
				// filename is current or no map is registered under it, nothing changes and no
				// broadcast is sent.
				if (mergeAndDelete) {
					
					boolean deleteFile = false;
					if (filename != null && filename.length() > 0) {
						if (!filename.equals(currentFileName)) {
							AudioCacheMap mapToMerge = findCache(filename);
							if (mapToMerge != null) {
								if (mapToMerge != null) {
									// update the mapToMerge's listeners
									mapToMerge.deletionListener = deletionListener;
									mapToMerge.statusListener = statusChangeListener;
									// move the opened cache information to the merged cache
									if (mapToMerge != cache && cache != null) {
										mapToMerge.mergeFrom(cache);
									}
									cache = mapToMerge;
									putCache(currentFileName, cache);
								}
								
								// delete the file on disk
				            	final File file = getFileStreamPath(filename);
								// getFileStreamPath resolves filename in the app's private files
								// directory, where the saved map lives.
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean result) {
									}}).execute(path);
								}
								
								// mark the file as not found so it is not merged again
								markNotFound(AudioCacheService.this, filename);
								
								// forget the merged map under its old file name
								if (filename != null && filename.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(filename);
									}
								}
								
								deleteFile = true;
							}
						}
					}
					
					if (deleteFile) {
						// Stamping lastChangeTime makes the merged map count as changed, so the
						// next saveIfChanged writes it under currentFileName.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
								
					return;
					
				} else if (filename.equals(currentFileName)) {
					// Plain load of the current file: switchCache with merge adopts whatever map
					// is now registered under the name and merges the entries held so far into it
					// if it is a different object.
					switchCache(filename, true);
					
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}
					
					lastChangeTime = System.currentTimeMillis();
					
					broadcastLoaded(filename);
	
					loadingFileName = "";
				}
	
				return;
			}

			if ("com.mivorio.dev468896.app507958.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
				// Merge requests never set loadingFileName, so their cancellations are ignored
				// unless the same name is also being loaded.
				if (filename == null || !filename.equals(loadingFileName)) {
					return;
				}

				broadcastCancelled(filename);

				loadingFileName = "";
				return;
			}

			if ("com.mivorio.dev468896.app507958.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
				
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev468896.app507958.extra.MERGE_AND_DELETE", false);
				// For a merge, a missing file is remembered so mergeAndDelete will not ask for it
				// again.
				if (mergeAndDelete) {		
					markNotFound(AudioCacheService.this, filename);
	
				} else if (filename == null || !filename.equals(loadingFileName)) {
					return;
				} else {
					broadcastError();

					loadingFileName = "";
				}

				return;
			}

			if ("com.mivorio.dev468896.app507958.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev468896.app507958.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {	
					// errors while merging are ignored
					
				} else if (filename == null || !filename.equals(loadingFileName)) {
					return;
				} else {
					broadcastError();

					loadingFileName = "";
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
	 * current one. SAVED replays autoplay and broadcasts DOWNLOADED for any non-empty key; for
	 * keys still pending, SAVED, CANCELLED and ERROR also remove the key and count activeDownloads
	 * down the same way FileDownloaderReceiver does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev468896.app507958.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}

				// update was successful
				String path = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.PATH");
				
				// autoplay
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT");
					if (pending != null) {
						try {
							pending.send();
						} catch (PendingIntent.CanceledException e) {}
					}
				}

				// When the current map also contained the key, FileDownloaderReceiver already
				// removed it and counted down, so this branch only rebroadcasts; otherwise the
				// count-down happens here.
				boolean isPending = false;
				// notification
				if (isPending(key)) {
					isPending = true;
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
					
				} else {
					broadcastDownloaded(key, path);
				}
			}

			if ("com.mivorio.dev468896.app507958.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}

				// notification
				boolean isPending = false;
				if (isPending(key)) {
					isPending = true;
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
				}
				if (isPending) {
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.mivorio.dev468896.app507958.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}

				// notification
				boolean isPending = false;
				if (isPending(key)) {
					isPending = true;
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
				}
				if (isPending) {
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
