/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts and a PlaylistStatus persisted in
 * SharedPreferences. onHandleIntent sends LOAD to loadPlaylist, EXPAND to expandPlaylist and then
 * optionally savePlaylist, and SAVE to savePlaylist. Before each broadcast, updateStatus records
 * the status that the broadcast carries and that the static isLoading, isSaving and isExpanding
 * read back. A loaded or expanded playlist goes in a static field that other classes reach through
 * getCurrentPlaylist. CANCEL intents are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks after each step.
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

/**
 * This class is used to load, expand and save playlists in a separate worker thread.
 */
public class Audioplayer_1610273002_2f038f02ae_PlaylistManager extends IntentService {
	/**
	 * Playlist that is currently loaded.
	 */
	private static Playlist currentPlaylist;

    /**
     * Holds the loader of the most recent load or save, so that onStartCommand and onDestroy on
     * the main thread can cancel it while the worker thread uses it; volatile makes the new
     * instance visible across those threads.
     */
    private volatile Playlist.PlaylistLoader loader;

	/**
	 * Builder of the current expansion; like loader, it is volatile because the main thread reads
	 * it to cancel a running expansion.
	 */
	private volatile Playlist.PlaylistBuilder expander;

    /**
     * The loading or expanding was cancelled by the user, so any changes will be discarded.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * The last state set, which is also persisted in SharedPreferences.
     */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor, called by Android OS
     */
    public Audioplayer_1610273002_2f038f02ae_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1610273002_2f038f02ae_PlaylistManager.class.getSimpleName());
	}

    /**
     * Define the local broadcasts (intents) sent by the playlist manager
     */
    private static final class Broadcast {
        /**
         * These actions are sent only through LocalBroadcastManager, so only receivers registered
         * in this process get them.
         */
        static final String ERROR = "com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager.broadcast.ERROR";
        static final String PLAYLIST_LOADED = "com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED = "com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED = "com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager.broadcast.PLAYLIST_SAVED";
    }

    /**
     * The actions recognized by the playlist manager
     */
    private static final class Action {
        /**
         * Each string begins with the value returned by getActionPrefix, as do the Broadcast
         * strings.
         */
        static final String LOAD = "com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager.action.LOAD";
        static final String EXPAND = "com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager.action.EXPAND";
        static final String SAVE = "com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager.action.SAVE";
        static final String CANCEL = "com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager.action.CANCEL";
    }

    /**
     * Parameters used with extras
     */
    private static final class Parameter {
        /**
         * These extra keys use a shorter prefix than the action strings, so they do not start with
         * getActionPrefix.
         */
        static final String FILENAME = "com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME";
        static final String MAX_AGE_MILLISECS = "com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String STATUS = "com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS";
        static final String FILES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		static final String PLAYLIST_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.PLAYLIST_ID";
    }

    /**
     * Helper method that creates the Intent used to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Action.LOAD, null, 
                                   context, Audioplayer_1610273002_2f038f02ae_PlaylistManager.class);
        intent.putExtra(Parameter.FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist; without this extra,
        // onHandleIntent would use its one-day default.
        intent.putExtra(Parameter.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Helper method for loading a playlist, which checks the age of the locally saved file and
     * does not load it if it is older than the maximum age.
	 *
	 * @param filename Name of the file to load
	 * @param maxAgeMillisecs Maximum age allowed for the file, in milliseconds (no limit if not positive)
	 * @return Returns the playlist that was loaded, or null, if there was an error that prevented
     * it from loading.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field rather than a local, so a CANCEL or onDestroy can reach it while
        // open or read runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled or failed, nothing is read and the status stays
                // LOADING, while playlist stays null for the caller.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with maxAgeMillisecs 86400000 and a timestamp 90000000 ms
                    // before now, age is 90000000, which exceeds the limit, so the status becomes
                    // STALE and null is returned. A negative age means the timestamp lies in the
                    // future, and that also counts as stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts and before the static
                        // currentPlaylist is set in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so NOT_FOUND, unlike ERROR_LOADING, lets
                // receivers of PLAYLIST_NOT_LOADED tell the two apart.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Static methods, for use by activity class

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = null;
        // This must be the same preferences name and key that persistStatus writes, or the static
        // checks would never see the worker's status.
        settings = context.getSharedPreferences("com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // The stored text is turned back into the enum with valueOf, so it has to be a
                // name written by persistStatus.
                status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Receivers can use this to match the Action and Broadcast strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager.";
    }

    /**
     * This sets the shared static that EXPAND and SAVE read, so an activity can hand in a playlist
     * without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1610273002_2f038f02ae_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Write the playlist to the specified file location. If the filename is not specified, or the
     * playlist could not be written to the file successfully, then the playlist is not saved.
     *
     * @param playlist Specifies the playlist to write to the file.
     * @param filename Specifies the filename to write the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and goes straight
        // to ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later onDestroy sees this writer; onDestroy skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The return keeps the error path below from running after a successful write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input and after an IOException alike, so both report ERROR_SAVING.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both the in-memory field, which broadcastError reads, and the persisted copy, which the
     * static checks read, are set together. Callers must call this before broadcasting.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(Broadcast.PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(Parameter.FILENAME, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

     /**
      * commit writes synchronously, which suits this worker thread and makes the status readable
      * by the time any following broadcast is received.
      */
     private void persistStatus(String name, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev468896.app507958.Audioplayer_1610273002_2f038f02ae.PlaylistManager",
                    Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());

			    // Commit the edits!
                editor.commit();
            }
        }
    }

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * Reads the persisted status, so it reflects the last value written by any instance of the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
        return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
        PlaylistStatus status = readStatus(context);
        // An expansion counts as loading here.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // An expansion also counts as saving, since EXPAND may save when it finishes.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Broadcast.ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries whatever status was set last, which is why every caller updates the
        // status before calling this method.
        errorIntent.putExtra(Parameter.STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Parameter.FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Parameter.PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override public void onCreate() {
		super.onCreate();
        // Set here because onHandleIntent needs it, and onCreate runs before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader that is writing is left alone while the status is SAVING, so the service
        // stopping does not interrupt a save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancel();
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

		super.onDestroy();
	}

	// This method is invoked on the worker thread with a request to process.
	// Only one Intent is processed at a time, but the processing happens on a 
	// worker thread that runs independently from other application logic.
	// So, if this code takes a long time, it will hold up other requests to
	// the same IntentService, but it will not hold up anything else.
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing and changes no status.
		if (intent == null) {
			return;
		}

        final String action = intent.getAction();
        if (Action.LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Parameter.FILENAME);
            // The default of 86400000 ms is one day (24 × 60 × 60 × 1000) and applies only when
            // the extra is absent; createLoadIntent always supplies 0.
            long maxAgeMillisecs = intent.getLongExtra(Parameter.MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Cancellation is checked only after the call returns, by reading the flag and the
            // cancelled state of the loader and expander.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            if (!cancelled && (loader == null || !loader.isCancelled()) &&
                              (expander == null || !expander.isCancelled())) {
                // A null result covers stale, missing, unreadable and stopped loads alike; the
                // STATUS extra tells them apart.
                if (playlist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(Parameter.STATUS, status.name());
                    notLoadedIntent.putExtra(Parameter.FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                } else {
                    broadcastPlaylistLoaded(filename, playlist);
                }
            } else {
                // Overwrites whatever status loadPlaylist set, so a cancelled load is always
                // reported as CANCELLED_LOADING.
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (Action.EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static playlist from a previous LOAD or setCurrentPlaylist;
            // when there is none, ERROR_EXPANDING is reported with no playlist id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing.
                int newFilesResId = intent.getIntExtra(Parameter.FILES_RES_ID, 0);
                int newTitlesResId = intent.getIntExtra(Parameter.TITLES_RES_ID, 0);
                int newDescriptionsResId = intent.getIntExtra(Parameter.DESCRIPTIONS_RES_ID, 0);
                int newTrackTypesResId = intent.getIntExtra(Parameter.TRACK_TYPES_RES_ID, 0);
                String allTracksFilename = intent.getStringExtra(Parameter.FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // is still called and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(allTracksFilename) &&
                    intent.getBooleanExtra(Parameter.SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (!cancelled) {
                    expandedPlaylist = expandPlaylist(playlist,
                            newFilesResId,
                            newTitlesResId,
                            newDescriptionsResId,
                            newTrackTypesResId);
                } else {
                    // A CANCEL that came before expansion began ends the request here without
                    // building anything.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // An expander cancelled during addTracks or build is reported as cancelled even if
                // a playlist came back.
                if (expander != null && expander.isCancelled()) {
                    // The expansion was cancelled, so there is nothing to do but exit
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the static is replaced and the broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    currentPlaylist  = expandedPlaylist;
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // Saving runs only after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        savePlaylist(expandedPlaylist, allTracksFilename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (Action.SAVE.equals(action)) {
            // savePlaylist sets SAVING again on valid input, but this early update also marks
            // invalid input as saving before ERROR_SAVING replaces it.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(Parameter.FILENAME));
        } else if (Action.CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist == null) {
            return;
        }

        final Intent expandedIntent = new Intent();
        expandedIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        expandedIntent.putExtra(Parameter.PLAYLIST_ID, expandedPlaylist.id);
        broadcaster.sendBroadcast(expandedIntent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }

        final Intent playlistLoadedIntent = new Intent();
        playlistLoadedIntent.setAction(Broadcast.PLAYLIST_LOADED);
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static is set only on success, so a failed or cancelled load keeps the previous
        // current playlist.
        currentPlaylist = playlist;
        playlistLoadedIntent.putExtra(Parameter.FILENAME, filename);
        playlistLoadedIntent.putExtra(Parameter.PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(playlistLoadedIntent);
    }

    private Playlist expandPlaylist(Playlist playlist,
                                    int newFilesResId, int newTitlesResId,
                                    int newDescriptionsResId, int newTrackTypesResId) {
    	Playlist expandedPlaylist = null;

        Resources resources = getResources();
        if (resources != null) {
            // Keeps the id and title of the source playlist, so PLAYLIST_EXPANDED carries the same
            // id as the playlist that was expanded.
            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

            if (expander != null) {
                // The four arrays are handed to addTracks in the order files, titles,
                // descriptions, types.
                String[] newTrackFiles = resources.getStringArray(newFilesResId);
                String[] newTrackTitles = resources.getStringArray(newTitlesResId);
                String[] newTrackDescriptions = resources.getStringArray(
                        newDescriptionsResId);
                String[] newTrackTypes = resources.getStringArray(newTrackTypesResId);

                // Start the expander from the settings of the current playlist
                expander.link = playlist.link;
                // These fields are copied so that the built playlist keeps the metadata of the
                // source.
                expander.author = playlist.author;
                expander.description = playlist.description;
                expander.ownerClassName = playlist.ownerClassName;

                // Stays null if getResources returned null, which onHandleIntent reports as
                // ERROR_EXPANDING.
                expandedPlaylist = expander.addTracks(newTrackFiles,
                        newTrackTitles,
                        newTrackDescriptions,
                        newTrackTypes).build();
            }
        }

    	return expandedPlaylist;
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
		// instead of waiting behind the running request.
		if (intent != null) {
			final String action = intent.getAction();
			if (Action.CANCEL.equals(action)) {
                // The flag is checked by onHandleIntent after loading and before expanding.
                cancelled = true;
                if (loader != null) {
                    loader.cancel();
                }
                if (expander != null) {
                    expander.cancel();
                }
				// Stops the service once the worker is free.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
