/*
 * An Android IntentService that loads, expands and saves a playlist on its single worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences under "STATUS", so the static helpers
 * can read progress from any component without a reference to the service. The static
 * currentPlaylist links the actions: a successful load or expand sets it, and expand and save work
 * on it. A cancel intent is caught in onStartCommand on the main thread, so it can set flags and
 * cancel the running loader or builder while the worker thread is still busy.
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

public class Podcast_1610279606_36b6f17a9d_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev468896.app507958.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static so it outlives a single service instance; the load and expand branches write it
     * before broadcasting, and the expand and save branches read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also copies it into SharedPreferences.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand reads these on the main thread to cancel work that
     * onHandleIntent started on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /** Broadcast manager */
    private LocalBroadcastManager broadcastManager;

    public Podcast_1610279606_36b6f17a9d_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Podcast_1610279606_36b6f17a9d_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets a max age of 0, which turns off the staleness check in loadPlaylist because that check
     * needs maxAge > 0; the one-day default in onHandleIntent applies only when this extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename)    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1610279606_36b6f17a9d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for every failure, and the status it leaves tells the caller why: STALE,
     * NOT_FOUND or ERROR_LOADING. A cancelled or failed open leaves the LOADING status that
     * onHandleIntent set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before open, so the time spent opening is not counted as age.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            // Example: with maxAge 500 and a timestamp 1000 ms before now, age is 1000, which is
            // more than 500, so the result is STALE. A timestamp later than now gives a negative
            // age, which is also treated as stale.
            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            final Playlist pl = loader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the playlist before the caller broadcasts the load.
            AudioService.onPlaylistLoaded(pl);
            return pl;
        } catch (FileNotFoundException nfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Reads the same preferences file that putStatus writes and returns UNKNOWN if no status has
     * been stored yet. valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                String name = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }

        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.";
    }

    /**
     * Lets other components choose which playlist a later expand or save acts on.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    private void savePlaylist(final Playlist pl, final String filename) {
        boolean success = true;

        // The do/while(false) is a block that can be left with break: every break goes to the
        // ERROR_SAVING path below, and falling through means the write worked.
        do {
            // A null playlist, or a null or empty filename, is reported as a save error without
            // writing anything.
            if (pl == null || filename == null || "".equals(filename)) {
                success = false;
                break;
            }

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                success = false;
                break;
            }

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } while (false);

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Persisting the status is what lets readStatus and the is...() helpers see it from
        // outside this instance.
        putStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new value.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent with the error so receivers can tell a cancel from a load,
        // expand or save failure.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers check the persisted status, not the field, so they only need a Context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, and IntentService calls onCreate before it
        // delivers any intent to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the file write can finish; the builder is
        // cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                // Stop loading/saving
                loader.cancel();
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // Only an empty or null filename breaks out of this block, and it leads to
            // ERROR_LOADING below. Every other path returns from inside.
            do {
                if (filename == null || "".equals(filename)) {
                    break;
                }

                Playlist pl = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns. It is reported if the cancel
                // flag is set, or if the loader or the last builder says it was cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The not-loaded broadcast carries whatever status loadPlaylist left, for example
                // STALE or NOT_FOUND.
                if (pl == null) {
                    // Send notice that load failed
                    Intent notLoad = new Intent();
                    notLoad.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoad.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoad.putExtra(EXTRA_STATUS, status.name());
                    notLoad.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoad);
                    return;
                }

                // Broadcast load succeeded
                Intent load = new Intent();
                load.setAction(BROADCAST_PLAYLIST_LOADED);
                load.addCategory(Intent.CATEGORY_DEFAULT);

                // Assigned before the broadcast so receivers calling getCurrentPlaylist get the
                // new playlist.
                currentPlaylist = pl;
                load.putExtra(EXTRA_FILENAME, filename);
                load.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                broadcastManager.sendBroadcast(load);
                return;
            } while (false);

            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the current playlist with the tracks from the given resource arrays.
            Playlist pl = currentPlaylist;
            Playlist expanded = null;
            String plId = null;
            Resources res = null;
            String filename = null;
            boolean saveAfterExpanding = false;

            do {
                // With no current playlist there is nothing to expand, so the error is reported
                // with neither a filename nor a playlist id.
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                plId = pl.id;

                // A missing extra gives 0, which is not a valid resource id, so all four array ids
                // must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename switches saving off. Example: a null filename with the
                // flag set still gives true, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Checked before any resources are read, so a cancel that arrived during setup
                // skips the build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }

                if (pl != null) {
                    res = getResources();
                    if (res != null) {
                        // The builder starts from the current playlist's id and title and copies
                        // its other metadata below, so the expanded playlist keeps the same
                        // identity.
                        expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.author = pl.author;
                            expander.imageUrl = pl.imageUrl;
                            expander.description = pl.description;
                            expander.link = pl.link;
                            expander.itemClassName = pl.itemClassName;

                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            } while (false);

            // Checked after build, because a cancel from onStartCommand can stop the builder while
            // it runs on this thread.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // The order is EXPANDED status, then AudioService, then the broadcast, then the
                // optional save. The save sets the status again to SAVING and then to SAVED or
                // ERROR_SAVING.
                AudioService.onPlaylistExpanded(expanded);

                // Broadcast expand succeeded

                if (expanded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    
                    // Tell anyone who's listening: this is the current playlist, get
                    // what you need from it!
                    currentPlaylist = expanded;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                    broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again after its checks. A null currentPlaylist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the work it cancels.
        final String action = (intent == null) ? null : intent.getAction();

        if (ACTION_CANCEL.equals(action)) {
            // Within the shown code this flag is only ever set to true here. The load and expand
            // branches check it.
            cancelled = true;

            if (loader != null) {
                loader.cancel();
            }

            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super, so it is queued and later reaches the empty
        // cancel branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
