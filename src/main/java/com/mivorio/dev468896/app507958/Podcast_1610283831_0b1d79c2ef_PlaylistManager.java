/*
 * Loads, expands and saves one shared playlist on a background worker, and reports each outcome
 * through local broadcasts. LOAD reads a file through a loader and may reject it as too old.
 * EXPAND builds a longer copy of the current playlist from four string-array resources. SAVE
 * writes the current playlist to a file. Each step records its status in memory and in private
 * shared preferences, so the static query methods can read progress from any context. A CANCEL
 * intent is acted on as soon as it arrives and stops the loader and expander of the task in
 * progress.
 */
package com.mivorio.dev468896.app507958;

import static com.mivorio.dev468896.app507958.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1610283831_0b1d79c2ef_PlaylistManager
        extends IntentService {

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last status set through setStatus; broadcastError and onDestroy read
     * it here instead of from preferences.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is never reset to false in this class.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the most recent load or save, so onStartCommand and onDestroy can cancel
     * it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcaster;

    /**
     * The prefix ends with a dot; with that dot removed it also names the preferences file that
     * getStatus and saveStatus share.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this intent
     * is used however old it is.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {

        final Intent serviceIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast_1610283831_0b1d79c2ef_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", fileName);
        serviceIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return serviceIntent;
    }

    /**
     * Returns the playlist only when the file opened, was not cancelled, did not fail and passed
     * the age check; any other outcome returns null, and the status it set says why.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the age does not include the time spent
                // opening the file.
                final long nowMillis = System.currentTimeMillis();
                loader.open(this, fileName);
                // A cancelled or failed open sets no status here, so the status stays LOADING and
                // the caller's cancel check decides what happens next.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAgeMillis = nowMillis - loader.timestamp;
                    // For example, with a max age of 86,400,000 and a file stamped 3,600,000 ms
                    // ago, it loads; at 90,000,000 ms it is STALE. A negative age, meaning a
                    // timestamp in the future, is also STALE unless the max age is 0 or less.
                    if (maxAgeMillis <= 0L || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(FRESH);
                        // The audio service receives the playlist before onHandleIntent stores it
                        // in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (final FileNotFoundException notFoundExc) {
                setStatus(NOT_FOUND);
            } catch (final IOException ioExc) {
                ioExc.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by any instance and returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {

        PlaylistStatus status = UNKNOWN;

        final SharedPreferences prefs = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == LOADING || status == EXPANDING;
    }

    public Podcast_1610283831_0b1d79c2ef_PlaylistManager() {
        super("Podcast_1610283831_0b1d79c2ef_PlaylistManager");
    }

    /**
     * Updates the field first and then persists it, so broadcastError, which reads the field,
     * always reports the status just set.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a static getStatus call made right after sees
                // the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is writing while the status is SAVING is left to finish; otherwise any
        // load or save still running is cancelled.
        if (status != SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.cancel();
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the service's worker thread, one intent at a time in arrival order; onStartCommand
     * handles CANCEL separately, on the main thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // LOADING is stored before any work begins, so isLoading reports true during the
                // read.
                setStatus(LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME");
                // The 24-hour default, 86,400,000 ms, applies only when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // The test also covers an expander left over from an earlier EXPAND on this
                    // instance, so a cancelled expand also turns this load into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = null;

                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", fileName);
                                broadcast.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result still has the status loadPlaylist left behind (STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING), and it goes out in the STATUS
                            // extra.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", fileName);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // Reached when the file name is null or empty.
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(EXPANDING);
                // Takes a snapshot of the shared playlist so that every read below uses the same
                // object.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // A missing resource-id extra gives 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty check, so the flag alone decides, and
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    final boolean saveAfterExpansion = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Cancellation is checked once before the build; a cancel that arrives during
                    // the build shows up only through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder keeps the old id and title, and the lines below copy
                                // the other metadata, so the expanded playlist differs only in its
                                // tracks.
                                expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.author = oldPlaylist.author;
                                    expander.imageUrl = oldPlaylist.imageUrl;
                                    expander.description = oldPlaylist.description;
                                    expander.link = oldPlaylist.link;
                                    expander.itemClassName = oldPlaylist.itemClassName;

                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(EXPANDED);
                        // Receives the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcast = null;
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }

                        // The save runs only after the EXPANDED broadcast, so receivers hear about
                        // the expansion before PLAYLIST_SAVED or an error.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                setStatus(SAVING);
                // Saves whatever playlist is current when this intent reaches the worker, not the
                // one current when the intent was sent.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, fileName);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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

    /**
     * Replaces the loader field with one that wraps this playlist, so onDestroy and CANCEL act on
     * the save now in progress.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    setStatus(SAVED);

                    broadcastPlaylistSaved(fileName);
                } catch (final IOException ioExc) {
                    ioExc.printStackTrace();

                    setStatus(ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {

        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", fileName);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra carries the status field, which is the one the caller has just set.
     */
    private void broadcastError(final String fileName, final String playlistId) {

        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Returns true for EXPANDING as well as SAVING, based on the persisted status.
     */
    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Reads the persisted status, so it works from any context without the service running.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == EXPANDING;
    }
}
