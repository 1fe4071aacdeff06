/*
 * Runs playlist loading, expanding and saving as an IntentService, so each queued action intent is
 * handled one at a time on a worker thread, while one playlist is kept in a static field shared
 * with callers. A load reads a stored playlist through a Playlist.PlaylistLoader and checks its
 * age; an expand builds a new playlist from the shared one plus resource string arrays; a save
 * writes the shared playlist. Progress goes into a volatile field and also into private
 * SharedPreferences under "STATUS", so other components can read it through the static readers;
 * outcomes go out as local broadcasts. A cancel intent is caught in onStartCommand on the main
 * thread, so it can set a flag and cancel the loader or builder while the worker is still busy.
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

public class Audioplayer_1610272761_39aded09d7_PlaylistManager extends IntentService {
	/**
	 * Also used as the SharedPreferences file name; getPrefix returns it with a trailing dot.
	 */
	private static final String PREFIX_PLAYLIST_MANAGER = "com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX_PLAYLIST_MANAGER
			+ ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX_PLAYLIST_MANAGER
			+ ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX_PLAYLIST_MANAGER
			+ ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX_PLAYLIST_MANAGER
			+ ".action.CANCEL";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so they do not start with
	 * PREFIX_PLAYLIST_MANAGER.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PREFIX = PREFIX_PLAYLIST_MANAGER
			+ ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX
			+ "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	/**
	 * Static, so it outlives a service instance. Load and expand replace it, setSharedPlaylist
	 * seeds it, and expand and save read it.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader storage;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, in onStartCommand, and stopSelf follows, so it holds for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1610272761_39aded09d7_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super(Audioplayer_1610272761_39aded09d7_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not cancelled here, so a write in progress is
		// left to finish.
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isLoading() || storage.isSaving())) {
			storage.cancel();
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default is 24 hours, 86,400,000 ms; createLoadIntent passes 0,
				// which turns the age check off.
				long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					// The cancellation check below runs after this call, so a cancel that arrives
					// during the load drops its result.
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result: a non-null playlist is dropped if cancel
					// arrived or the loader reports cancelled.
					if (cancelled
							|| (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so a receiver that
							// calls getSharedPlaylist sees the new one.
							sharedPlaylist = playlist;
							notification.putExtra(EXTRA_FILENAME, filename);
							notification.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(notification);
						}
					} else {
						Intent notification = new Intent();
						notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						notification.putExtra(EXTRA_STATUS, status.name());
						notification.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notification);
					}
				} else {
					// A null or empty filename fails at once, without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				// Copied into a local so that a later setSharedPlaylist cannot change the source
				// while the build runs.
				Playlist originalPlaylist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				boolean saveAfter = false;
				if (originalPlaylist != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int checkTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfter = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					// Checked before any resources are read, so an earlier cancel skips the build
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] description = resources
										.getStringArray(descResId);
								String[] trackTypes = resources
										.getStringArray(checkTypeId);
								// The builder starts from the original playlist's settings before
								// the resource arrays are applied.
								expander.link = originalPlaylist.link;
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.ownerClassName = originalPlaylist.ownerClassName;
								expandedPlaylist = expander.addTracks(files, titles, description, trackTypes)
										.build();
							}
						}
					}
					// Checked after build returns, so a cancel during addTracks discards a
					// playlist that was already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, before sharedPlaylist is
						// replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent notification = new Intent();
							notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							notification.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(notification);
						}
						// Saving runs inside the same intent, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = sharedPlaylist;
				// If nothing has been loaded, expanded or set yet, playlist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// another intent is still being handled; the cancel intent itself still reaches
		// onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.cancel();
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1610272761_39aded09d7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// storage is replaced by a writer, so onDestroy and a cancel act on the write instead
			// of an earlier load.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					// Any IOException from the write is reported as ERROR_SAVING, with the
					// filename, through the error broadcast.
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Sets the field first, because broadcastError and the not-loaded broadcast read status.name()
	 * from it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers can check progress
	 * with only a context and no reference to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextHack) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextHack.getSharedPreferences(
				PREFIX_PLAYLIST_MANAGER, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers each read the persisted status once and compare it against the listed states.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextHack) {
		PlaylistStatus status = readStatus(contextHack);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextHack) {
		PlaylistStatus status = readStatus(contextHack);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextHack) {
		return readStatus(contextHack) == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastSaved(String filename) {
		Intent notification = new Intent();
		notification.setAction(BROADCAST_PLAYLIST_SAVED);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notification);
	}

	/**
	 * The current status name tells receivers which step failed or was cancelled; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notification = new Intent();
		notification.setAction(BROADCAST_PLAYLIST_ERROR);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notification.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notification);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PREFIX_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// already updated when the broadcast that follows is sent.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		storage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (storage != null) {
			try {
				// Taken before open, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					// a non-positive max age accepts the stored playlist regardless of its age
					if (maxAge > 0 && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, inside loadPlaylist, before onHandleIntent
						// runs its cancellation check.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND instead of an error, and no stack trace
				// is printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets callers set the playlist that a later expand or save will work on.
	 */
	static void setSharedPlaylist(Playlist examplePlaylist) {
		sharedPlaylist = examplePlaylist;
	}

	public static String getPrefix() {
		return PREFIX_PLAYLIST_MANAGER + ".";
	}

}
