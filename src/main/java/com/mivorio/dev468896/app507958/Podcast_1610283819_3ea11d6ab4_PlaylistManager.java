/*
 * An IntentService that loads a playlist from a file, expands it with tracks from string-array
 * resources, and saves it back, reporting each step as a status kept both in memory and in
 * SharedPreferences. Each step also sends a local broadcast. The playlist in the static
 * lastPlaylist field links the steps: a load sets it, and expand and save read it, so they need an
 * earlier load or a setLastPlaylist call. A cancel request is handled in onStartCommand, which
 * sets flags and cancels the volatile loader and expander that the worker thread may be using.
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

public class Podcast_1610283819_3ea11d6ab4_PlaylistManager extends IntentService
{
	/**
	 * Read by broadcastError to fill the status extra, and by onDestroy to decide whether to
	 * cancel the loader. setStatus keeps it equal to the stored value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The builder for the current expansion, kept in a field so that onStartCommand and onDestroy
	 * can cancel it while onHandleIntent is building.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a cancel intent, and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives a single service instance and can be shared between
	 * separate load, expand and save intents.
	 */
	private static Playlist lastPlaylist;
	
	private static final String actionPrefix = "com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.";
	private static final String extraPrefix = "com.mivorio.dev468896.app507958.PlaylistManager.";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	/**
	 * The action prefix without its trailing dot, used as the name of the SharedPreferences file
	 * that holds the status.
	 */
	private static final String preferenceKey = actionPrefix.substring(0, actionPrefix.length()-1);
	private static final String preferenceKeyStatus = "STATUS";
	private static final String broadcastActionPlaylistLoaded = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String broadcastActionPlaylistNotLoaded = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastActionPlaylistExpanded = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastActionPlaylistSaved = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String broadcastActionError = actionPrefix + "broadcast.ERROR";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age extra.
	 */
	private static final long defaultMaxAgeMilliSecs = 24 * 60 * 60 * 1000;
	
	public Podcast_1610283819_3ea11d6ab4_PlaylistManager()
	{
		super("Podcast_1610283819_3ea11d6ab4_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist ignore the file's age, so a load from this intent accepts
	 * a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1610283819_3ea11d6ab4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when it is read fresh, and then also tells AudioService. Otherwise
	 * it returns null and leaves a status that explains why. Example: with a max age of 86,400,000
	 * and a timestamp 90,000,000 ms old, the age is over the limit, so the status becomes STALE
	 * and null is returned. A timestamp in the future gives a negative age, which also counts as
	 * stale unless age is ignored.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus fallbackStatus = PlaylistStatus.ERROR_LOADING;
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled load returns null without recording a fallback status; the caller
				// checks for cancellation. A failed load keeps the fallback ERROR_LOADING.
				if (loader.isCancelled())
					return playlist;
				else if (!loader.hasFailed())
				{
					long ageMilliSecs = now - loader.timestamp;
					boolean ignoreAge = maxAgeMilliSecs <= 0;
					if (ignoreAge || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					fallbackStatus = PlaylistStatus.STALE;
				}
			}
			catch (FileNotFoundException e)
			{
				fallbackStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				// An IOException keeps the fallback ERROR_LOADING.
				e.printStackTrace();
			}
			
			// Reached after a failed, stale, missing or unreadable load. The recorded status later
			// goes into the not-loaded broadcast.
			setStatus(fallbackStatus);
		}
		return playlist;
	}
	
	/**
	 * Reads the stored status so that other components can check progress without binding to the
	 * service. valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(preferenceKey, MODE_PRIVATE);
		if (prefs != null && prefs.contains(preferenceKeyStatus))
			status = PlaylistStatus.valueOf(prefs.getString(preferenceKeyStatus, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return actionPrefix;
	}
	
	/**
	 * Gives expand and save a playlist to work on without running a load first.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
	 * broadcast and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The writing loader replaces the loader field, so a cancel or onDestroy acts on this
		// write.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the in-memory value and the stored value stay the
	 * same.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(preferenceKeyStatus, status);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastActionPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(preferenceKey, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step.
				// This runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status with the error so receivers can tell which step failed. The
	 * filename and id are added only when present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastActionError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading, and below as saving, because an expansion can finish with a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override public void onCreate()
	{
		super.onCreate();
		// Must be set before any broadcast. onCreate runs before onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy()
	{
		// The loader is not cancelled while the status is SAVING, so a write in progress is not
		// cut off when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.cancel();
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to 24 hours. Intents from createLoadIntent always carry
			// 0.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliSecs);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked before the result, because a cancelled load also returns
			// null. It is reported as CANCELLED_LOADING, not as not-loaded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(broadcastActionPlaylistLoaded);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored so that a later expand or save intent works on this playlist.
					lastPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(broadcastActionPlaylistNotLoaded);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status holds whatever loadPlaylist recorded: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = lastPlaylist;
			if (playlist != null)
			{
				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename that is not empty. A null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The builder takes the id and title. The other metadata is copied across
						// below, so the expanded playlist keeps the source's details.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.link = playlist.link;
							expander.itemClassName = playlist.itemClassName;
							// The four resource arrays are passed side by side as files, titles,
							// descriptions and track types.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel that reaches the builder during addTracks or build shows up here and is
				// reported as CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(broadcastActionPlaylistExpanded);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the stored one, so a later SAVE intent
						// writes the expanded version.
						lastPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// Saving runs in the same intent, so the status goes from EXPANDED to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (shouldSave)
						savePlaylist(expandedPlaylist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				// With no stored playlist there is nothing to expand, so the error carries neither
				// a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// If no playlist is stored, savePlaylist reports ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * onStartCommand runs on the main thread as soon as an intent arrives, so a cancel takes
	 * effect now instead of waiting behind queued intents. The cancel intent is still passed to
	 * super, so it is queued and later handled as a no-op.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.cancel();
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
