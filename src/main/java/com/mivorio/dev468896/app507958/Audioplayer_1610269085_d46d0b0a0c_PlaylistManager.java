/*
 * Runs playlist load, expand and save jobs as an IntentService. Static helpers build intents and
 * query progress, onHandleIntent runs queued jobs one at a time on the worker thread, and results
 * go out as local broadcasts. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through readStatus and its wrappers. The
 * static sharedPlaylist passes playlists between jobs and receivers: load and expand results are
 * stored there before broadcasting, and expand and save read their input from it. Cancel intents
 * skip the queue in onStartCommand and act on the loader or builder currently held in fields.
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

public class Audioplayer_1610269085_d46d0b0a0c_PlaylistManager extends IntentService {
	
	private static final String KEY_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_PREFIX = "com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; // param: file
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; // param: file
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 
	private static final String EXTRA_STATUS = "com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS"; 
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID";			
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID";			
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";			
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID";			
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";			
    protected static final String EXTRA_PLAYLIST_ID  = "com.mivorio.dev468896.app507958.PlaylistManager.extra.PLAYLIST_ID";			
    
	/**
	 * Sets the maximum age to 0, which turns off the freshness check in loadPlaylist, so a
	 * playlist loaded through this intent is never rejected as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent(
    			ACTION_LOAD,
    			null,
    			context,
    			Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Holds the playlist last produced by a load or expand. ACTION_EXPAND and ACTION_SAVE read
	 * their input from here, and receivers of the loaded or expanded broadcasts can fetch it here.
	 */
	private static Playlist sharedPlaylist = null;
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file is named after ACTION_PREFIX with its trailing dot removed.
		// putStatus must use the same name, or readers would always see UNKNOWN.
		SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so a caller that checks
		// either one waits while an expansion runs.
		result = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}


	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		result = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		return result;
	}


	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and read on the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so destroying the service does not cut off a
		// playlist write that is in progress. A builder that is still running is cancelled in any
		// case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.cancel();
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	public Audioplayer_1610269085_d46d0b0a0c_PlaylistManager() {
	    super("Audioplayer_1610269085_d46d0b0a0c_PlaylistManager");
	}
	
	/**
	 * The field feeds EXTRA_STATUS in the broadcasts, and the preference serves readStatus in
	 * other components. Callers set the status before broadcasting so the broadcast carries the
	 * latest value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is already stored when the method
				// returns and the broadcast that follows is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING. An IOException also ends in ERROR_SAVING, and the error broadcast then carries
	 * the filename whenever it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null) {
			error = true;
		} else if (filename == null) {
			error = true;
		} else if ("".equals(filename)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the field rather than a local so that a cancel or onDestroy
			// on the main thread can reach the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns null on every failure and records why in the status: NOT_FOUND for a missing file,
	 * STALE for an age outside the limit, and ERROR_LOADING for a cancelled or failed open or an
	 * IOException.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		boolean error = false;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					long age = now - loader.timestamp;
					// a positive maximum age rejects playlists that are older or dated in the future
					if ((maxAgeMillis <= 0) || (age >= 0) && (age <= maxAgeMillis)) { 
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						error = true;
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					error = true;
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				error = true;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		if (error) {
			result = null;
		}
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				String filename = null;
				long maxAgeMillis;
				boolean error = false;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the intent lacks the extra. createLoadIntent
				// always supplies 0.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					error = true;
				} 
				if (! error) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancel flags are checked even after a successful read, so a cancelled
					// load reports CANCELLED_LOADING through an error broadcast instead of a
					// loaded one.
					if (cancelled || ((loader != null) && loader.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						error = true;
					} else {
						// When loadPlaylist returned null without a cancel, this sends
						// PLAYLIST_NOT_LOADED carrying the status that loadPlaylist set, not an
						// error broadcast.
						broadcastLoaded(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (error) {
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int typesResId;
				boolean saveAfterExpanding = false;
				String filename = null;
				String playlistId = null;
				Playlist playlist = null;
				Playlist src = null;
				src = getSharedPlaylist();
				if (src != null) {
				
					playlistId = src.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					} else if (src != null) {
						Resources resources = null;
						resources = getResources();
						if (resources != null) {
							// The builder takes the source's id, title, description and owner
							// class, so the expanded playlist keeps the source's identity.
							// addTracks receives the four resource arrays as parallel lists.
							expander = new Playlist.PlaylistBuilder(src.id, src.title);
							if (expander != null) {
								String[] files  = resources.getStringArray(filesResId);
								String[] titles  = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);
								expander.title = src.title;
								expander.description = src.description;
								expander.id = src.id;
								expander.ownerClassName = src.ownerClassName;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// Cancellation is checked before success, so a build that finished after a
					// cancel is still reported as CANCELLED_EXPANDING.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(playlist);
						// Saving happens only after the expanded broadcast. savePlaylist then
						// moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				Playlist playlist = null;
				String filename = null;
				setStatus(PlaylistStatus.SAVING);
				playlist = getSharedPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) { 
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancel();
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is updated before sending, so a receiver that calls
			// getSharedPlaylist on the broadcast gets this playlist.
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = null;
		if (playlist != null) {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		} else {
			intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
}
