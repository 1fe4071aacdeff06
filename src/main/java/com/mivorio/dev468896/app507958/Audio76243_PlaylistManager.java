/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting
 * progress through a status kept in private SharedPreferences and through local broadcasts.
 * Callers send it action intents for load, expand, save and cancel, and onHandleIntent handles
 * them one at a time. onStartCommand catches cancel on the main thread so it can flag work that is
 * already running. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and save and expand read it. Other components read the status through getStatus,
 * which parses the stored enum name.
 */
package com.mivorio.dev468896.app507958;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76243_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; it is set by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Passes a max age of 0L, and loadPlaylist checks staleness only when the max age is above
	 * zero, so a stored playlist is read however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio76243_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	/**
	 * Counts EXPANDING as loading; isSaving below does the same, so during an expand both return
	 * true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences file is named after the action prefix minus its trailing dot, which is
		// the same name putStatus writes to.
		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (null != preferences && preferences.contains(PREFS_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Set in onCreate, so the broadcast helpers must not run before the service is created.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; it stays true for the rest of this instance.
	 */
	private volatile boolean cancelRequested;

	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio76243_PlaylistManager() {
		super("Audio76243_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (null == fileName || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist readPlaylist = loadPlaylist(fileName, maxAgeMillis);

					// Cancellation is checked after loading, so a playlist that was read anyway is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelRequested ||
						(null != playlistStorage && playlistStorage.isCancelled()) ||
						(null != playlistExpander && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
                    } else if (null != readPlaylist) {
						broadcastPlaylistLoaded(fileName, readPlaylist);
					} else {
						// Reached with no cancellation and a null result. The status sent is
						// whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING if open failed without throwing.
						Intent returnIntent = new Intent();
                        returnIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        returnIntent.putExtra(EXTRA_STATUS, status.name());
                        returnIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(returnIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist readPlaylist = null;

				// Takes a local copy of the static field so the whole expand works on one playlist
				// even if the field is replaced meanwhile.
				Playlist savedPlaylist = currentPlaylist;
				if (null != savedPlaylist) {
					String playlistId = savedPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int audioFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int audioTitlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int audioDescriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int audioTrackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both a non-empty name and the flag. A null fileName passes the
					// empty-string test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
						return;
                    } else if (null != savedPlaylist) {
						Resources resources = getResources();
						if (null != resources) {
							// Stored in the volatile field so onStartCommand and onDestroy can
							// cancel the build. The playlist's metadata is then copied onto it
							// before addTracks consumes the four parallel string arrays.
							playlistExpander = new Playlist.PlaylistBuilder(savedPlaylist.id, savedPlaylist.title);
							if (null != playlistExpander) {
								String[] files = resources.getStringArray(audioFilesResourceId);
								String[] titles = resources.getStringArray(audioTitlesResourceId);
								String[] descriptions = resources.getStringArray(audioDescriptionsResourceId);
								String[] trackTypes = resources.getStringArray(audioTrackTypesResourceId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.title = savedPlaylist.title;
								builder.author = savedPlaylist.author;
								builder.ownerClassName = savedPlaylist.ownerClassName;
								builder.link = savedPlaylist.link;
								readPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while tracks are being added discards the built
					// playlist, even if it is non-null.
					if ((null != playlistExpander) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (null != readPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast, and the broadcast sets
                        // currentPlaylist. Saving comes last, so it writes the expanded playlist.
                        AudioService.onPlaylistExpanded(readPlaylist);
						broadcastPlaylistExpanded(readPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(readPlaylist, fileName);
						}
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared static playlist holds at this moment.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so cancel reaches a load or expand
		// in progress. The intent is still passed to super, and onHandleIntent then ignores it.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (null != playlistStorage) {
                playlistStorage.cancel();
			}
			if (null != playlistExpander) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;

		// Replaces the shared loader reference, so cancel and onDestroy act on this load.
		playlistStorage = new Playlist.PlaylistLoader();
		if (null != playlistStorage) {
			try {
				long before = System.currentTimeMillis();
				playlistStorage.open(this, fileName);
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					// Age is start time minus stored timestamp. With maxAgeMillis 86400000 and a
					// file written two days earlier, elapsed is 172800000, which exceeds the
					// limit, so the status becomes STALE and null is returned. A future timestamp
					// gives a negative age and is also stale.
					long elapsedMillis = before - playlistStorage.timestamp;
					if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set and AudioService is told only after read returns.
						result = playlistStorage.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty name or a missing playlist fails at once with ERROR_SAVING and an error
		// broadcast.
		if (null == playlist || null == fileName || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (null != playlistStorage) {
			try {
				playlistStorage.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when the status is not SAVING, so a write that the status
		// still marks as SAVING is left to finish.
		if (status != PlaylistStatus.SAVING && (null != playlistStorage && (playlistStorage.isLoading() || playlistStorage.isSaving()))) {
			playlistStorage.cancel();
		}
		if ((null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private void setStatus(PlaylistStatus value) {
		// The field feeds the EXTRA_STATUS of broadcasts, and the preferences copy serves
		// getStatus in other components.
		status = value;
		putStatus(PREFS_PLAYLIST_STATUS, value);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the matching broadcast is sent.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (null != playlist) {
            Intent returnIntent = new Intent();
            returnIntent.setAction(ACTION_PLAYLIST_LOADED);
            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before sending, so receivers that call getCurrentPlaylist
            // see the new playlist.
            currentPlaylist = playlist;
            returnIntent.putExtra(EXTRA_FILENAME, fileName);
            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(returnIntent);
        }
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null != playlist) {
			Intent returnIntent = new Intent();
			returnIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(returnIntent);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(ACTION_PLAYLIST_SAVED);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
		returnIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(returnIntent);
	}

	/**
	 * Always carries the current status name. The file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent returnIntent = new Intent();
		returnIntent.setAction(ACTION_PLAYLIST_ERROR);
		returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
			returnIntent.putExtra(EXTRA_FILENAME, fileName);
        }
		if (null != playlistId) {
            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcaster.sendBroadcast(returnIntent);
	}

	static final String PREFS_PLAYLIST_STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Action names share getActionPrefix, while the extras below use their own fixed prefix.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
