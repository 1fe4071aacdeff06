/*
 * An IntentService that loads, expands and saves a podcast playlist on its worker thread, driven
 * by intents that carry an action string and extras. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as readStatus and
 * isExpanding can report progress from any context. Results go out as local broadcasts, and a
 * loaded or expanded playlist is kept in a static field and handed to AudioService. EXPAND and
 * SAVE read that static playlist, so a load or setPlaylist must come first. CANCEL is intercepted
 * in onStartCommand, flagging the instance and cancelling any active loader or expander.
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

public class Podcast_1610283143_9b9fa2c168_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168";
    private static final String SERVICE_NAME = "PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + SERVICE_NAME + ".";
    /**
     * Has no trailing dot and is used as the SharedPreferences file name; readStatus and
     * saveStatus must both use it, or status written by the service is invisible to the static
     * queries.
     */
    private static final String KEY_PREFIX = PACKAGE_NAME + "." + SERVICE_NAME;
    /**
     * Extras use this separate prefix rather than ACTION_PREFIX, so senders and receivers must use
     * the EXTRA_ constants instead of building keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev468896.app507958.PlaylistManager";
    // actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    // keys
    private static final String KEY_STATUS = "STATUS";

    // broadcasts
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives any one service instance and is shared with callers of getPlaylist
     * and setPlaylist; EXPAND and SAVE take their input from here.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader, expander and cancelled fields are volatile because onStartCommand runs on the
     * main thread while onHandleIntent runs on the worker thread, and CANCEL reaches into them
     * from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only ever set to true here, so once CANCEL arrives it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last persisted by setStatus; sendErrorBroadcast reads it to tell receivers
     * which failure happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor
     */
    public Podcast_1610283143_9b9fa2c168_PlaylistManager() {
        super("Podcast_1610283143_9b9fa2c168_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent without
     * this extra instead gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Podcast_1610283143_9b9fa2c168_PlaylistManager.class);
        i.putExtra(Podcast_1610283143_9b9fa2c168_PlaylistManager.EXTRA_FILENAME, filename);
        i.putExtra(Podcast_1610283143_9b9fa2c168_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) (0));
        return i;
    }

    /**
     * Returns the playlist only when it is read fresh; it returns null when the file is missing,
     * stale, fails with an IOException, or the loader reports cancellation or failure. Example
     * with maxAgeMillis 86,400,000: a timestamp 2 h old gives age 7,200,000 and is read as FRESH;
     * 25 h old is STALE; a timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                // Stored in the field before opening so a CANCEL arriving meanwhile can reach this
                // loader.
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp; // difference in millisecs
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        p = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file gets its own
                // status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Works without a running service instance because it reads the persisted value; it returns
     * UNKNOWN when no status was ever written, and valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(KEY_PREFIX,
                Context.MODE_PRIVATE);
        if (sp != null) {
            String sts;
            String name = PlaylistStatus.UNKNOWN.name();
            if (sp.contains(KEY_STATUS)) {
                sts = sp.getString(KEY_STATUS, name);
                s = PlaylistStatus.valueOf(sts);
            }
        }
        return s;
    }

    /**
     * Every action and broadcast name starts with this prefix, so receivers can use it to
     * recognise this service's broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE operates on.
     */
    static void setPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast and
     * nothing written. Otherwise the loader field is replaced by a writer wrapping p, which is the
     * object onDestroy and CANCEL would reach while the write runs.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * The field is set first and then persisted, so by the time this returns both the instance and
     * readStatus agree on the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses commit, which writes synchronously on the worker thread; its boolean result is not
     * checked.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(KEY_PREFIX,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Carries the current status name, so every caller sets the failure status first and receivers
     * read EXTRA_STATUS to tell loading, expanding, saving and cancellation errors apart.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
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

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Indicates if the service is currently expanding
     */
    static boolean isExpanding(ContextWrapper c) {
        // These helpers read the persisted status, not whether a worker is actually running at
        // this moment.
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the service is currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates if the service is currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sender depends on this field; the framework calls onCreate before any
        // intent reaches onStartCommand or onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish; an expander that is
        // running or pending is cancelled either way.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one queued intent at a time, so LOAD,
        // EXPAND and SAVE never overlap within an instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(Podcast_1610283143_9b9fa2c168_PlaylistManager.EXTRA_FILENAME);
                // Default when the extra is absent: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(
                        Podcast_1610283143_9b9fa2c168_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Even if a playlist was read, a cancel that arrived during the load turns the
                    // result into CANCELLED_LOADING and the playlist is neither stored nor
                    // broadcast.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out so a receiver that calls
                                // getPlaylist sees the new playlist.
                                setPlaylist(p);
                                broadcastIntent.putExtra(
                                        Podcast_1610283143_9b9fa2c168_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        p.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status extra tells why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    Podcast_1610283143_9b9fa2c168_PlaylistManager.EXTRA_STATUS,
                                    status.name());
                            broadcastIntent.putExtra(
                                    Podcast_1610283143_9b9fa2c168_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist p = getPlaylist();
                // Without a current playlist there is nothing to expand, and the error broadcast
                // below carries no id.
                if (p != null) {
                    final String playlistId = p.id;
                    String[] files;
                    String[] titles;
                    String[] trackTypes;
                    String[] descriptions;
                    Resources res;
                    // All four ids must name string-array resources; a missing extra falls back to
                    // 0, which is never a valid resource id, and getStringArray would throw
                    // Resources.NotFoundException.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Podcast_1610283143_9b9fa2c168_PlaylistManager.EXTRA_FILENAME);
                    boolean doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An empty filename turns saving off here; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        doSave = false;
                    }
                    Playlist expanded;
                    // A cancel already received returns early, before any resources are read or
                    // the builder is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, p.id);
                        expanded = null;
                        return;
                    } else {
                        if (p != null) {
                            res = getResources();
                            if (res != null) {
                                // The builder takes the current playlist's id and title, gets its
                                // other metadata copied across, and then has tracks appended from
                                // the four parallel arrays before build.
                                expander = new Playlist.PlaylistBuilder(p.id, p.title);
                                if (expander != null) {
                                    files = res.getStringArray(filesId);
                                    titles = res.getStringArray(titlesId);
                                    descriptions = res.getStringArray(descsId);
                                    trackTypes = res
                                            .getStringArray(trackTypesId);
                                    expander.author = p.author;
                                    expander.imageUrl = p.imageUrl;
                                    expander.description = p.description;
                                    expander.link = p.link;
                                    expander.itemClassName = p.itemClassName;
                                    expanded = expander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                } else {
                                    expanded = null;
                                }
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    }
                    // Checked after building, so a cancel that arrives during addTracks or build
                    // yields CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the static one before the
                                // broadcast, so receivers and a following SAVE see the expanded
                                // version.
                                setPlaylist(expanded);
                                broadcastIntent
                                        .putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the expanded broadcast, so status moves EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING, each with its own broadcast.
                            if (doSave) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist; status is set to SAVING here and again inside
                // savePlaylist when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                final Playlist p = getPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, before the intent is queued, so that it
        // takes effect while another intent is still being handled
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker checks this flag after a load and before an expansion, while the
                // cancel calls below stop work already in flight.
                cancelled = true;
                if (loader != null) {
                    loader.cancel();
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below, and onHandleIntent does
                // nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
