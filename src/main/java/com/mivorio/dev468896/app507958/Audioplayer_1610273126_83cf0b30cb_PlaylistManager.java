/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a named file through
 * Playlist.PlaylistLoader and rejects it as stale when a positive maximum age is exceeded. An
 * expand rebuilds the static loadedPlaylist from four string-array resources through
 * Playlist.PlaylistBuilder and can then save the result. A save writes loadedPlaylist to a file.
 * Every status change goes through setStatus, which keeps it in a volatile field and also commits
 * it to SharedPreferences, so static helpers such as readStatus can query it from any context. A
 * cancel intent is acted on in onStartCommand on the main thread, so it can interrupt a loader or
 * builder that is already running.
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

public class Audioplayer_1610273126_83cf0b30cb_PlaylistManager extends IntentService {

    private static final String PREFIX_INTERNAL = "com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.";


    private static final String ACTION_PREFIX = PREFIX_INTERNAL + "PlaylistManager.";

    /**
     * Name of the SharedPreferences file that holds the persisted status; readStatus and
     * saveStatus must both use this name to see the same value.
     */
    private static final String PREF_FILE_KEY = PREFIX_INTERNAL + "PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String NOTIFICATION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_ERROR = NOTIFICATION_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_LOADED = NOTIFICATION_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = NOTIFICATION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = NOTIFICATION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = NOTIFICATION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Static, so it outlives any one service instance; the worker thread writes it and static
     * callers read or replace it through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Extra keys use their own prefix rather than ACTION_PREFIX, so senders must use these
     * constants and not build the keys themselves.
     */
    private static final String EXTRA_INT_PREFIX = "com.mivorio.dev468896.app507958.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_INT_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_INT_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_INT_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_INT_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_INT_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_INT_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_INT_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_INT_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_INT_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * 86,400,000 ms, used only as the default maximum age when a load intent carries no
     * EXTRA_MAX_AGE_MILLIS.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, so once true it stays true for this instance and later load
     * and expand intents handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1610273126_83cf0b30cb_PlaylistManager() {
        super("Audioplayer_1610273126_83cf0b30cb_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness test in loadPlaylist, which needs maxAge > 0, so
     * the file loads whatever its timestamp; without this extra the handler would default to one
     * day.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1610273126_83cf0b30cb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Returns null on a missing file, an IO error, a stale file, or a loader left cancelled or
     * failed after open; in that last case no status is set here, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so time spent opening the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds maxAge and the result is STALE with no playlist; a
                    // timestamp in the future gives a negative age and is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in loadedPlaylist and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @return the current status of this PlaylistManager Service.
     * <p/>
     * Note: the status is read from SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Gives UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
        // constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sp = ctx.getSharedPreferences(PREF_FILE_KEY, 0);
        if (sp != null && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return a common prefix that can be used for PlaylistManager-based
     * broadcast actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist p) {
        Audioplayer_1610273126_83cf0b30cb_PlaylistManager.loadedPlaylist = p;
    }

    private void savePlaylist(Playlist p, String fileName) {
        // A missing playlist or a null or empty file name sets ERROR_SAVING and sends an error
        // broadcast that carries no playlist id.
        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a writer that wraps p, so onDestroy and a cancel
            // intent act on the save in progress.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(fileName, null);
                }
            }
        }
    }

    /**
     * The in-memory copy feeds the broadcasts, and the persisted copy is what readStatus and the
     * static is* helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        // Persist the status in SharedPreferences.
        SharedPreferences sp = getSharedPreferences(PREF_FILE_KEY, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so the status is stored before the caller goes on
                // to broadcast or start the next step.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed; callers must
     * call setStatus before this.
     */
    private void sendErrorBroadcast(String fileName, String loadedId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (loadedId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @return the loaded {@link Playlist} or null if one hasn't been successfully loaded.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @return true if this PlaylistManager service is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted status, so it needs only a context and no reference to a running
        // service instance.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if this PlaylistManager service is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if this PlaylistManager service is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every send* path uses broadcastManager;
        // these broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel playlist loading or expanding if in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.cancel();
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0 here; other senders that omit the extra get
                // the one-day limit.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLIS, ONE_DAY_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                } else {
                    Playlist p = loadPlaylist(fileName, maxAge);
                    // Cancellation is tested before the result, so a cancelled load is reported as
                    // CANCELLED_LOADING even if a playlist was read; an earlier cancelled expand
                    // also counts.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else if (p == null) {

                        // ---------- Broadcast: Playlist not loaded ----------
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the loader failed or was cancelled without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (p != null) {

                            // ---------- Broadcast: Playlist loaded ----------
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            }


            // Expand the currently loaded Playlist and broadcast the expanded Playlist.
            // Optionally save the expanded playlist.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field, so a concurrent setLoadedPlaylist cannot
                // change the source while it is being expanded.
                Playlist currentlyLoaded = loadedPlaylist;
                if (currentlyLoaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    final String loadedId = currentlyLoaded.id;

                    // All four resource ids must be supplied; a missing one defaults to 0, which
                    // getStringArray cannot resolve, so it throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the flag and a non-empty name; a null name still passes this
                    // test and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(saveAsFileName) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))));

                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentlyLoaded.id);
                        // Returns before a builder is created, leaving the status at
                        // CANCELLED_EXPANDING with no further broadcast.
                        return;
                    } else if (currentlyLoaded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    currentlyLoaded.id, currentlyLoaded.title);
                            if (expander != null) {
                                final String[] filePatterns = res.getStringArray(filesResId);
                                final String[] titlePatterns = res.getStringArray(titlesResId);
                                final String[] descPatterns = res.getStringArray(descsResId);
                                final String[] trackTypePatterns = res.getStringArray(trackTypesResId);
                                expander.description = currentlyLoaded.description;
                                expander.imageUrl = currentlyLoaded.imageUrl;
                                expander.author = currentlyLoaded.author;
                                expander.link = currentlyLoaded.link;
                                // The builder takes id and title from its constructor and the
                                // other metadata from these fields, then adds tracks from the four
                                // pattern arrays.
                                expanded = expander.addTracks(filePatterns, titlePatterns, descPatterns, trackTypePatterns).build();
                            }
                        }
                    }
                    // The builder's cancelled state is checked before the null result, so a
                    // cancelled expansion is not reported as an expansion error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, loadedId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, loadedId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the Audio Service that the loaded playlist has been expanded.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {

                            // ---------- Broadcast: Playlist expanded ----------
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // which carries only its id and no file name.
                            loadedPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, saveAsFileName);
                        }
                    }
                }
            }


            // Save the current playlist.
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no loaded playlist, savePlaylist turns this SAVING status into
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread so it takes effect while onHandleIntent is busy with
            // an earlier intent; the cancel intent still reaches onHandleIntent through super,
            // where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancel();
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to destroy the service, which leads to onDestroy and
                // its own cancellation of the builder.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent and returns the service's restart
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
