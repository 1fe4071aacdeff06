/*
 * Loads, expands and saves playlists on a background worker and reports each outcome through local
 * broadcasts. The intent's action selects the branch in onHandleIntent. A load reads a stored
 * playlist and may reject it as too old. An expand rebuilds the current playlist with tracks from
 * string-array resources and may then save it, and a save writes the current playlist to a file.
 * setStatus mirrors every state change into shared preferences so the static query methods can
 * read it, and the working playlist lives in a static field shared by all callers.
 */
package com.mivorio.dev468896.app507958;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent handles intents one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread; fields read on both sides are volatile so
 * writes on one thread are visible on the other.
 */
public class Podcast_1610283241_98620d271a_PlaylistManager extends IntentService{
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Actions and broadcasts are built from this prefix, extras from EXTRA_PACKAGE_NAME; it also
	 * names the preferences file holding the status, and getActionPrefix exposes it to receivers.
	 */
	private static final String PACKAGE_NAME = "com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager"; 
	private static final String EXTRA_PACKAGE_NAME = "com.mivorio.dev468896.app507958.PlaylistManager";
	
	private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
		
	private static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age used when a load intent has no max-age
	 * extra.
	 */
	private final static long ONE_DAY = 24 * 60 * 60 * 1000;
	
	private static final String STATUS_PREF = "STATUS";
	private static final String DEFAULT_STATUS = "UNKNOWN";

	/**
	 * Replaced on each load or save so the main thread can cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Sent in error and not-loaded broadcasts and consulted by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only after a successful load or expand; ACTION_SAVE and ACTION_EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is read however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast_1610283241_98620d271a_PlaylistManager.class);
		
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return i;
	}
	
	public Podcast_1610283241_98620d271a_PlaylistManager() {
		super("Podcast_1610283241_98620d271a_PlaylistManager");
	}
	
	/**
	 * Keeps the field and the preference equal; commit writes synchronously, so each call blocks
	 * on disk.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref(STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
				
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_FILENAME, filename);
    		    
		broadcastManager.sendBroadcast(i);
	}		
	
	/**
	 * Either filename or playlistId may be absent from the broadcast, so receivers must allow for
	 * both.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
				
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(i);
	}		
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING when write throws
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {			
				try {
					loader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}		
	
	/**
	 * Returns a playlist only when open succeeds uncancelled and the file is fresh enough; every
	 * other path returns null and leaves the reason in status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {			
			try {
				long now = System.currentTimeMillis();

				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A future timestamp gives a negative age and counts as expired. Example: with
					// maxAgeMsecs 86,400,000 and a file 30 hours old, age is 108,000,000, so the
					// status becomes STALE and null is returned without reading the file.
					boolean expired = age < 0 || age > maxAgeMsecs;

					// A max age of 0 or less disables expiry.
					if (maxAgeMsecs > 0 && expired) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist before onHandleIntent stores it or
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else {
					// Cancellation is checked first, so a loader that is both cancelled and failed
					// reports CANCELLED_LOADING.
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
            	playlist = null;
			}
		}
	
		return playlist;
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences pref = getStatusSharedPref(this);
		
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}
	
	private static SharedPreferences getStatusSharedPref(ContextWrapper cw) {
		return cw.getSharedPreferences(PACKAGE_NAME, 0);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = getStatusSharedPref(cw);
		
		if (pref != null && pref.contains(STATUS_PREF)) {
			// valueOf throws IllegalArgumentException for a name that is not a constant; the shown
			// code stores only status.name(), so values round-trip.
			status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF, DEFAULT_STATUS));
		}
		
		return status;
	}
	
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as well as in isLoading, since an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a write can finish during teardown; a
		// pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancel();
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
			Playlist playlist = null;
						
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMsecs);

					// Cancellation overrides any result: even a playlist that was read is
					// discarded and CANCELLED_LOADING is broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent i = new Intent();

						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(i);
					}
					else if (playlist != null) {
						Intent i = new Intent();

						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// Failed loads leave the previous shared playlist in place.
						currentPlaylist = playlist;

						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field, so the later replacement must use the class
				// name.
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Ids default to 0; callers must pass real string-array ids, since
					// getStringArray throws Resources.NotFoundException for an unknown id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save after expanding needs both the boolean extra and a filename that is
					// not empty.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						playlist = null;
						return;
					}
					else if (currentPlaylist != null){
						final Resources resources = getResources();
						String[] files, titles, descriptions, trackTypeDescriptions;

						if (resources != null) {
							// The new builder copies id, title, description, image, author, link
							// and item class from the current playlist; the tracks come from the
							// four resource arrays.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							playlist = null;

							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypeDescriptions = resources.getStringArray(trackTypesResId);

								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.author = currentPlaylist.author;
								expander.link = currentPlaylist.link;
								expander.itemClassName = currentPlaylist.itemClassName;

								playlist = expander.addTracks(files, titles, descriptions, trackTypeDescriptions).build();
							}
						}
					}

					// A cancel that arrives while the builder runs is caught only after build
					// returns, and it overrides the built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The
						// static field is replaced only afterwards.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent i = new Intent();

							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced after AudioService is notified but before the broadcast, so
							// receivers calling getCurrentPlaylist see the expanded playlist.
							Podcast_1610283241_98620d271a_PlaylistManager.currentPlaylist = playlist;

							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(i);
						}

						// savePlaylist moves the status on from EXPANDED to SAVING and then SAVED
						// or ERROR_SAVING, and sends a second broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent is delivered, so a running load or expand is
		// cancelled immediately; the intent still reaches onHandleIntent later, where it does
		// nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.cancel();
			}
			
			if (expander != null) {
				expander.cancel();
			}
		
			// The service stops, and onDestroy then makes its own cancellation checks.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
