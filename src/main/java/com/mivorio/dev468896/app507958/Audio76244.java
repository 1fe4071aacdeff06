/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with an
 * AudioCacheService bound alongside to track downloaded copies. On create, the playlist is either
 * built at once from string-array resources or requested from Audio76244_PlaylistManager. That
 * manager loads it from a JSON file or expands it, and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. The activity and the service each hold a Playlist, and isSameAs
 * comparisons between the two decide whether service broadcasts, buttons and context actions apply
 * to the list shown here. Shuffle and repeat modes are kept in a private preferences file and
 * pushed to both playlists. Receivers and service bindings are set up in onStart and released in
 * onStop.
 */
package com.mivorio.dev468896.app507958;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio76244 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener, PlaylistAdapter2.AdapterContextListener, PlaylistAdapter2.ContextMenuListener {
    /**
     * Index passed to AppUtils.getAppName when a share text needs a fallback. -1 means not yet
     * resolved, and onCreate then fills it from AppUtils.getActivityIndex.
     */
    int themeId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * autoPlayTrack holds the row index from the launching intent's AutoPlayTrack extra, or -1 for
     * none. autoPlayPending asks for track 0 instead. Both are consumed by whichever runs first
     * with a playlist and a bound service: refreshPlaylistView or onServiceConnected. The explicit
     * index wins over the pending flag.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private static boolean enabled = true;
    private static MivorioActivity.AdHelper appHelper = new MivorioActivity.AdHelper();

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu and action bar features
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * Read by onCreateOptionsMenu. When true, the share item is pinned to the action bar. When
     * false, the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper, normally the
     * main thread. Task callbacks use it to show and remove dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * True only when the primary external storage state string equals "mounted", the value of
     * Environment.MEDIA_MOUNTED. Read-only, removed or any other state counts as not mounted.
     * setAsSound checks this before handing a track to SetRingtoneService.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Sets audio_main as the content view. The findViewById calls in onCreate for the controls
     * stub, the buttons and R.id.recycler depend on this layout.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private boolean retainingInstance; // Set in onRetainCustomNonConfigurationInstance, reset in onPause

    // ===================================================================================
    // Broadcast receiver and handling
    // ===================================================================================

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Registers three LocalBroadcastManager receivers, so only broadcasts sent inside this process
     * arrive. Each registration is guarded by a null check, so a second call does not register the
     * same receiver twice. onStop unregisters all three and sets the fields back to null, which
     * lets the next onStart register them again.
     */
    private void registerReceivers() {
        if (audioServiceReceiver == null) {
            // Playback events from AudioService: state, now-playing text, seek position, track
            // change and error. AudioServiceReceiver matches on these same action strings, so the
            // two places have to change together.
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev468896.app507958.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Results from Audio76244_PlaylistManager. The action strings here must match the ones
            // tested in PlaylistManagerReceiver.onReceive.
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev468896.app507958.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    /**
     * Handles results from Audio76244_PlaylistManager. The playlist itself is taken from the
     * manager's static getCurrentPlaylist, not from the intent. LOADED adopts that list,
     * re-applies the saved modes, syncs the service, redraws and writes the list back to file.
     * NOT_LOADED falls back to expanding from resources. EXPANDED adopts the list the same way but
     * does not save it here, since the expand request already asks the manager to save, and then
     * collapses the refresh action. An ERROR whose status is ERROR_EXPANDING also collapses the
     * refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service with the list
                // shown until now. A service holding no playlist also counts as a match, so an
                // idle service takes the newly loaded list.
                boolean wasOrIsPlayingCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Playlist has been loaded. Use this one.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                // Modes are read before the assignment below and stamped onto the loaded list, so
                // it carries the modes from preferences whatever values it arrived with.
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio76244_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after `playlist` already points at the loaded list. This lets
                    // syncServicePlaylist carry the service's current track and playback state
                    // over into the new object before the views read it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // Hands the adopted list back to the manager through setCurrentPlaylist and
                    // starts a SAVE to Audio76244_playlist.json.
                    savePlaylistToFile();

                    // When the service had no list or held the previous one, it is pointed at the
                    // new object, with player type 0, so the service and this screen share one
                    // instance.
                    if (wasOrIsPlayingCurrentPlaylist) {
                        // Make sure the playlist in the playback service is the current one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateControls();

                    // A paused session of this list is shown by starting the blink timer, which
                    // toggles the current-time view on each tick.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was loaded, so the list is rebuilt from the resource
                // arrays. Completion comes back later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption path as PLAYLIST_LOADED, evaluated against the list shown before
                // the expansion replaced it.
                boolean wasOrIsPlayingCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Playlist has been expanded. Use this one.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist expandedPlaylist = Audio76244_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    if (wasOrIsPlayingCurrentPlaylist) {
                        // Make sure the playlist in the playback service is the current one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs whether or not an expanded list was delivered, so the refresh action never
                // stays expanded after this broadcast.
                collapseRefreshAction();
            }
            else if ("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name. PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // changes the UI.
                String statusString = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    // Keeps the current track of a newly loaded playlist in step with the service's playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and a new list exists. When the service has no
        // playlist, it simply receives the new list. Otherwise the current track is mapped across
        // before the service is switched over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // In both callers `playlist` has already been replaced by newPlaylist, so both
                // checks compare the service's list with the new one. When neither matches, the
                // method returns without touching the service.
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Look for matching track from old playlist in the new one
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            currentTrack = newPlaylist.indexOf(oldItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(oldItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1, or any other index outside the new list, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the service's playback state so the rows of the new list show the same
                // playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * The refresh item only exists after onCreateOptionsMenu has run. Before that, the request is
     * remembered in startProgressWhenReady, and onCreateOptionsMenu expands the action view once
     * the item is found.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag as well, so a menu created later does not expand the refresh action
     * again.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // ===================================================================================
    // Handle playlist / list
    // ===================================================================================

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist built from the settings below, then starts the
        // manager service with the EXPAND action and the resource array ids to expand from. The
        // result arrives through PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
        final Intent expandIntent = new Intent("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio76244_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built directly in onCreate for lists that are not expandable.
        builder.id = "Audio76244/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = this.getClass().getName();
        // Placed in the manager's static slot before startService sends the intent.
        Audio76244_PlaylistManager.setCurrentPlaylist(builder.build());

        // Four parallel string arrays: files, titles, descriptions and track types, indexed by
        // track.
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76244_track_files);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76244_track_titles);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76244_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76244_track_types);

        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Audio76244_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that
        // loadPlaylistFromFile and savePlaylistToFile use.
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        expandRefreshAction();
    }

    /**
     * The current `playlist` is passed through the manager's static setter, not the intent. The
     * intent carries only the SAVE action and the file name, which is the same as the load and
     * expand paths use.
     */
    private void savePlaylistToFile() {
        final Intent playlistIntent = new Intent("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.action.SAVE", null, Audio76244.this, Audio76244_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Audio76244_playlist.json");
        Audio76244_PlaylistManager.setCurrentPlaylist(playlist);
        Audio76244.this.startService(playlistIntent);
    }

    /**
     * maxAgeMillis travels in the MAX_AGE_MILLISECS extra. onCreate passes 86400000 (24 h × 60 min
     * × 60 s × 1000 ms) normally, and 0 when track info state must survive. Its comment treats 0
     * as accepting a file of any age. onRestart also passes 24 h.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        final Intent playlistIntent = new Intent("com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.action.LOAD", null, Audio76244.this, Audio76244_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Audio76244_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Audio76244.this.startService(playlistIntent);
    }

    /**
     * Does nothing until onCreate has set up the recycler. It then installs or updates the
     * adapter, scrolls back to the saved row and handles any pending auto-play. Playback starts
     * only when the service is stopped, or paused on a different list, so a paused session of this
     * list is not restarted. If the service is not bound yet, both auto-play fields are left set
     * for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the PlaylistAdapter with the row layout. Later calls keep the
        // adapter and only swap its playlist, which keeps scroll state and listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio76244));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // An explicit index from the launching intent is consumed here even when playback does
            // not start. For example, it is dropped when this list is already paused in the
            // service.
            if (autoPlayTrack >= 0) {
                boolean wasOrIsPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasOrIsPlayingCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested index, track 0 is played only when onCreate or another
                // caller set autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean wasOrIsPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasOrIsPlayingCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which stores the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev468896.app507958.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * startProgressWhenReady records a refresh-progress request made before the options menu
     * existed. needRefreshAction decides whether the refresh item stays in the menu; onCreate sets
     * it from playlistExpandable. Both are carried across recreation in the saved-state bundle.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private MenuItem refreshItem;

    /**
     * Result of Playlist.isExpandable on the resource arrays. It gates the save in onStop and the
     * reload or re-expansion in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Preferences win. loadShuffleMode falls back to SEQUENTIAL whenever the preferences object
     * exists, so the chain through the playlist, the service and the SEQUENTIAL default is reached
     * only if getAppPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
        if (loadedShuffleMode == null) {
            if (playlist != null) {
                loadedShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                loadedShuffleMode = audioService.getShuffleMode();
            } else {
                loadedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return loadedShuffleMode;
    }

    /**
     * Mirrors getShuffleModeSetting. A missing REPEAT_MODE preference already yields OFF, so the
     * fallbacks below matter only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
        if (loadedRepeatMode == null) {
            if (playlist != null) {
                loadedRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                loadedRepeatMode = audioService.getRepeatMode();
            } else {
                loadedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadedRepeatMode;
    }

    /**
     * The stored enum name is parsed with valueOf, which throws IllegalArgumentException if the
     * string is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode loadedShuffleMode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            loadedShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return loadedShuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode loadedRepeatMode = null;
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            loadedRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return loadedRepeatMode;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, for example on an empty list, and that is saved as 0. When a
     * playlist exists, its playback state name and current index are saved too. commit writes
     * synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", (listIndex == -1) ? 0 : listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ===================================================================================
    // Handle cache
    // ===================================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache entries of each track with the files on disk and
     * with what the service is playing. The caller must set `activity` before execute.
     * doInBackground returns a Boolean telling whether any entry changed, and onPostExecute then
     * redraws the whole list. cacheConnection starts it after binding, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio76244 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist and service are captured once, so reassignments on the UI thread during
            // the pass do not switch lists midway. cacheService is still read from the activity
            // each time it is used.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean needRefresh = false;

            if (playlist != null && activity.cacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // Decides whether this pass may mark rows as playing or paused. When the
                    // service is on another list, every playing or streaming entry here is stopped
                    // below.
                    boolean wasOrIsPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // AudioItem.empty() is used when the service is playing another list, so no row
                    // counts as the current track.
                    AudioItem currentTrack = (wasOrIsPlayingCurrentPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // isCancelled is checked on every iteration, so cancel(true) from onStop ends
                    // the pass at the next track.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String key = track.uri;
                        boolean isCurrentTrack = track.isSameAs(currentTrack);
                        if (activity.cacheService.contains(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            // The entry claims a cached copy. It is demoted when the file name is
                            // empty or the file is missing. fileExists is also false whenever
                            // caching is disabled, so turning the cache off marks every available
                            // entry unavailable.
                            if (cacheItem.available) {
                                // Verify cached file exists
                                boolean fileExists = (useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.cacheService.setAvailable(key, false);
                                    needRefresh = true;
                                }
                            } else {
                                // A download recorded as finished but not marked available is
                                // re-checked. It is promoted to available if its file exists, or
                                // reset to NONE if not. Both outcomes ask for a redraw.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify cached file exists
                                    boolean fileExists = (useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setAvailable(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                            // The state comes from the CacheItem fetched before the setStatus and
                            // setAvailable calls above. With auto-download on, queued tracks that
                            // can be downloaded and are not live streams are started. Entries
                            // still marked playing or streaming are stopped unless they are the
                            // service's current track of this list.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                    activity.cacheService.download(track.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Check if should stop
                                if (!wasOrIsPlayingCurrentPlaylist || !isCurrentTrack) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }
                        // The service's current track of this list gets a live state: STREAMING or
                        // PLAYING while playing, depending on isStreaming, or PAUSED while paused.
                        // A stopped service leaves the entry as it is.
                        if (wasOrIsPlayingCurrentPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                needRefresh = true;
                            } else if (audioService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player service, only the file checks run. No entry is moved
                    // to or from a playing state.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }
                        String key = track.uri;
                        if (activity.cacheService.contains(key)) {
                            CacheItem cacheItem = activity.cacheService.getItem(key);
                            if (cacheItem.available) {
                                // Verify cached file exists
                                boolean fileExists = (useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists) {
                                    activity.cacheService.setAvailable(key, false);
                                    needRefresh = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify cached file exists
                                    boolean fileExists = (useCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        activity.cacheService.setAvailable(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        /**
         * The Boolean returned by doInBackground arrives here on the main thread. Any row may have
         * changed, so the whole adapter is notified instead of single positions.
         */
        @Override
        protected void onPostExecute(Object o) {
            final boolean needRefresh = (Boolean) o;
            if (!isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    // ===================================================================================
    // Handle playback service
    // ===================================================================================

    private AudioService audioService;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set before bindService, so
     * startService does not bind a second time while the first connection is still pending.
     * cacheBound is set right after its bindService call for the same reason. onStop clears all
     * three when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;        // true:  bind was requested
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheList pendingLoader;

    /**
     * Ignores every broadcast unless the service's playlist isSameAs this activity's list, so a
     * different list playing elsewhere does not move these controls. The state changes then update
     * the title, the buttons, the seek bar and the blink timer, and every row is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
                intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and must name a PlaybackState constant. A null
                // string or an unknown name makes valueOf throw.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);

                switch (playbackState) {
                    // A new track is loading. The title comes from the service, the pause button
                    // is shown and the time display is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);

                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop sets seekBar to null, so it is looked up again here. The title is
                    // cleared unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();

                        // statusText mirrors whatever setTrackTitle last displayed, which lets
                        // this check avoid replacing the no-track message with an empty title.
                        if (statusText != null && !statusText.equals(Audio76244.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls refreshes the duration and position and reschedules
                    // progressUpdater while playing.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused is shown by blinking the current-time view, not by clearing it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Something about the item must have changed, like status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the seek bar and the elapsed-time text; the maximum
                // is set in updateControls.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no-track string. While the service is
                // stopped, a non-empty text is blanked unless the title already shows no-track, so
                // a stale title does not reappear.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio76244.this.getString(R.string.no_track);
                } else {
                    // Don't show the now playing text while stopped.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(Audio76244.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    };

    /**
     * The binder is a ServiceBinder whose serviceReference yields the AudioService. If the service
     * has no list or an empty one, it receives this activity's list. If it holds an equivalent
     * list, the activity adopts the service's object, so both share one instance, and the adapter
     * shows it. Pending auto-play then runs here without the stopped-or-paused check that
     * refreshPlaylistView applies.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // serviceReference.get() can return null, which is why the code below checks
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // If playlist is being rebuilt, need to make sure it's set into the service.
            if (playlist != null && audioService != null) {
                // A null or empty service list means nothing is loaded in the service yet. It is
                // given this list with player type 0 and setActive(false).
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                } else {
                    // The activity drops its own equivalent list in favour of the service's. Later
                    // index changes and shuffles then act on the object the service plays.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The explicit index wins. Both fields are reset so refreshPlaylistView does not
                // start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect, calls mergeAndDelete for audio_cache.dat and then switchTo for this screen's own
     * Audio76244_cache.dat, in that order. The sync task starts only after that, so it reads
     * entries from this screen's file. A new CacheSyncTask is created on every connection because
     * an AsyncTask instance can be executed only once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.switchTo("Audio76244_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio76244.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // pendingLoader is dropped together with the binding flag.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // ===================================================================================

    private void startService() {
        // Binds instead of starting: BIND_AUTO_CREATE creates the service if needed, and the START
        // action and player type 0 ride on the bind intent. This no-argument method is distinct
        // from Context.startService(Intent), which the rest of the class uses to send commands.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent playerIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBound is set as soon as the bind is requested, so a second onStart before the
        // connection arrives does not bind again.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            cacheBound = true;
        }
    }

    // ===================================================================================
    // UI
    // ===================================================================================

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Records the text in statusText before showing it, so other paths can tell whether the
     * no-track message is showing. The view is looked up lazily because onStop and playTrackAt set
     * trackTitleView to null.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Moves the seek bar to the service position and reposts itself on the seek bar every 1000 ms,
     * but only while the service reports playing, so the chain stops by itself on pause or stop. A
     * position of -1 shows 0:00, and SeekBar clamps the -1 progress to its minimum of 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of play or pause is visible. Pause shows only when `playing` is true and the
     * service is on this list, so a different list playing elsewhere leaves the play button
     * visible.
     */
    private void updatePlayButtons(boolean playing) {
        boolean pseudoPlaying = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pseudoPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pseudoPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a list equivalent to this one. Despite the name it does not
     * look at the playback state: a paused or stopped service on this list also returns true.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void setCurrentTime(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    private void setTotalTime(String newTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    private String statusText;  // Current status string, not currentTimeView

    /**
     * The seek bar is looked up again on every call, since onStop sets it to null. When the
     * service is bound and on this list, the bar is enabled and filled from the service, the
     * progress loop restarts while playing, and a seek listener is installed. Otherwise every
     * control is reset to the no-track state and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are only asked for once the service reports prepared.
                // Before that the bar stays enabled at 0 without a new maximum.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is written only when no title is shown yet, or when the
                    // no-track text is showing, so a now-playing text from a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(Audio76244.this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPositionMilliSeconds = audioService.getPosition();
                    if (currentPositionMilliSeconds != -1) {
                        seekBar.setProgress(currentPositionMilliSeconds);
                        setCurrentTime(TimeFormatter.format(currentPositionMilliSeconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTimeMilliSeconds = audioService.getDuration();
                    // A duration of -1 is shown as 0:00. Both time texts use TimeFormatter, the
                    // same format as the elapsed time.
                    if (totalTimeMilliSeconds != -1) {
                        setTotalTime(TimeFormatter.format(totalTimeMilliSeconds));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Restarts the one-second progress loop. progressUpdater then keeps itself
                    // going until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaces any earlier listener, since setOnSeekBarChangeListener keeps only one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The setProgress calls made by
                        // progressUpdater and the broadcasts arrive with fromUser false and are
                        // ignored. A drag while the service is on another list only moves the
                        // elapsed-time text.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // With no service or another list playing, the bar is disabled so a drag cannot
                // send a seek.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(Audio76244.this.getString(R.string.no_track));

                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick toggles the current-time view between visible and invisible and flips titleVisible
     * for the next tick. It is started on pause and stopped by resetTitleBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Skipped until the current-time view has been found, since setCurrentTime looks it up lazily.
     * Otherwise it stops the timer and leaves the view visible.
     */
    private void resetTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean titleVisible = false;

    /**
     * Marks the row as current, pushes the list into the service and sends the play command with
     * TRACK_INDEX. startService keeps the service running as a started service as well as a bound
     * one. The adapter must be a PlaylistAdapter. Nothing is sent when the adapter has no item at
     * that index or the service reference is null.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set on the activity's list before the item lookup, so the service
            // receives a list whose current index already matches the requested track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(false);
            // The action string comes from the service itself, so the intent matches whatever play
            // action the service handles.
            final Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());

            // Track index is index in playlist
            playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", index);
            startService(playIntent);

            trackTitleView = null;

            // A service reference can outlive its binding once onServiceDisconnected has cleared
            // serviceBound. In that case the same intent rebinds, and onServiceConnected refreshes
            // the controls, so updateControls is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    // ===================================================================================
    // Theming
    // ===================================================================================

    private int backgroundColor;
    /**
     * Defaults used until applyThemeColor replaces them. updateShuffleIcon and updateRepeatIcon
     * use the primary color for the active modes and the secondary color for off.
     */
    private int primaryIconColor = 0xdfffffff;
    private int secondaryIconColor = 0xdfffffff;

    /**
     * A background of -1 leaves the controls bar color unchanged. The icon color is always passed
     * on to applyThemeColor, where -1 has its own meaning.
     */
    @Override
    protected final void applyColors(final int backgroundColor, final int primaryIconColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }

        applyThemeColor(primaryIconColor);
    }

    /**
     * A primary of -1 takes the text color of the toolbar_theme attribute when it resolves, and
     * otherwise keeps the current primary. The secondary color starts equal to the primary. When
     * toolbar_theme resolves, it becomes a dimmed mix of that theme's text color and the primary.
     * Playback buttons, title and times use the primary color; the shuffle and repeat indicators
     * use the secondary one.
     */
    private void applyThemeColor(final int primary) {
        if (primary == -1) {
            // If no primaryColor defined, use color if toolbar_theme is set
            final int idToolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (idToolbarTheme != 0) {
                this.primaryIconColor = ThemeUtils.getTextColor(this, idToolbarTheme);
            }
        } else {
            this.primaryIconColor = primary;
        }

        this.secondaryIconColor = this.primaryIconColor;

        final int idToolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (idToolbarTheme != 0) {
            this.secondaryIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getTextColor(this, idToolbarTheme), this.primaryIconColor);
        }

        // Re-theme buttons in controls
        {
            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(this.primaryIconColor);
            }
        }

        {
            TextView textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(this.primaryIconColor);
            }
        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.prev);
            if (imageView != null) {
                imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.next);
            if (imageView != null) {
                imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (imageView != null) {
                imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageView != null) {
                imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(this.primaryIconColor);
            }
        }
    }

    // ===================================================================================
    // Track info
    // ===================================================================================

    private View trackInfoView;
    /**
     * Texts of the track info dialog are kept in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can carry them across recreation. gettingTrackInfoItem is the row whose
     * info is being fetched while progress dialog 3 is up. trackInfoTask is the running fetch that
     * a cancel of that dialog stops.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    InfoTask trackInfoTask;
    /**
     * Compared by shouldFetchShoutcastInfo with a stream URL, and saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * With stream metadata, the title becomes the item title, a blank line, and then the stream
     * title when it is non-empty. For example, item "Morning" with stream title "Song A" gives
     * "Morning", an empty line, "Song A". The status text has five lines: online or offline,
     * current and unique listeners, peak, maximum, and bitrate. Without metadata only the item
     * title is used. Artist, album and year are always cleared, so their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata info) {
        String shoutcastText;
        // The shared StreamMetadata.empty() value is treated like no metadata.
        if (info != null && info != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from any thread. The dialog work is posted to the handler. The task fields are
     * cleared first, so a cancel of the progress dialog no longer finds a running task. Progress
     * dialog 3 is removed before info dialog 2 is shown with a reset scroll position.
     */
    void showShoutcastInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchShoutcastInfo(item.uri);
                }
            });
        }
    }

    // Skip stream urls that already returned unusable metadata.
    private boolean shouldFetchShoutcastInfo(String url) {
        // A null URL never fetches. onPrepareDialog uses this to go straight to showShoutcastInfo
        // with empty metadata for a URL equal to lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds "title (details)" where the details are artist, album and year joined by ", " and
     * skipping empty parts. For example, artist "A" and year "1999" without album give "Song (A,
     * 1999)", and only a year gives "Song (1999)". The URI is appended after a space when the item
     * has a shareable URL. With no title, the URI alone is used. The result is always wrapped in
     * the listening_to format string, even when it is empty.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // Without any artist, album or year the bare title is kept, with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + item.artist;
                        if (hasAlbum) {
                            details = details + ", " + item.album;
                        }
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + item.year;
                        }
                    } else {
                        details = details + item.album;
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    }
                    title = details + ")";
                }
                // Inside this branch the title is non-empty, so a shareable URL is always
                // separated from it by one space.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // ===================================================================================
    // Lifecycle methods
    // ===================================================================================

    @Override
    protected final boolean isSubActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return Audio76244.this.getString(R.string.Audio76244_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return appHelper.isEnabled(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored. Any other position starts playback of that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventPrefix();
        getString(R.string.Audio76244_activity_title);
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected reads both back. Group 6 is track info, only added when the row has an
     * item. Groups 1, 2, 3 and 4 are ringtone, notification, alarm and share. The ringtone entry
     * also needs a device with a phone radio. An invalid position or a missing playlist adds
     * nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Inflates the controls stub, wires every control button to onClick and sets up the recycler.
     * On recreation it restores the track info, status and menu state from the bundle. It then
     * picks the playlist source: if the manager is idle, expandable lists are loaded from file and
     * arrive through the receiver, while others are built at once. If the manager is already busy,
     * its broadcast is awaited and the refresh action is expanded while it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio76244_activity_title);

        // The controls are inflated in code from R.layout.music_controls. The buttons looked up
        // below exist only after this inflate.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id defined in
            // R.layout.music_controls instead of taking an id from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler must exist in audio_main. The calls below dereference it without a null
        // check, as do several handlers later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getActivityIndex(this);
        }

        // True when track info is showing or being fetched, so any cached playlist is used.
        boolean keepCachedPlaylist;

        // The keys read here must match those written in onSaveInstanceState, including the
        // LastBad7Html spelling. A track info fetch in progress also counts as a reason to keep
        // any cached playlist.
        if (savedInstanceState != null) {
            keepCachedPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = keepCachedPlaylist;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                keepCachedPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            keepCachedPlaylist = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so the auto-play code skips it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create, so only an explicit AutoPlayTrack extra triggers auto-play from
        // here.
        autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is sent; its pending
        // broadcast will deliver the list.
        if (!Audio76244_PlaylistManager.isLoadingOrExpanding(this)) {
            // First see if we can load old playlist file, otherwise make sure we can expand it.
            playlistExpandable = Playlist.isExpandable(Audio76244.this,
                    R.array.Audio76244_track_types,
                    R.array.Audio76244_track_files);

            // Expandable lists try the saved file first. A failure comes back as
            // PLAYLIST_NOT_LOADED, and the receiver then expands from resources.
            if (playlistExpandable) {
                needRefreshAction = true;
                // If showing track info, use any cached playlist, no matter how old
                final long maxAgeMilliseconds = (!showingTrackInfo && !keepCachedPlaylist) ? 86400000L : 0L;
                loadPlaylistFromFile(maxAgeMilliseconds);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with the same id, expand mode, modes and owner as expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio76244/playlist_2";

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio76244_track_files,
                        R.array.Audio76244_track_titles,
                        R.array.Audio76244_track_descriptions,
                        R.array.Audio76244_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeSetting();
                resourceBuilder.repeatMode = getRepeatModeSetting();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView(); // Since no expand/load intent will be sent
            }
        } else {
            // With a bundle, playlistExpandable and needRefreshAction were already restored, so
            // they are only computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio76244.this, R.array.Audio76244_track_types, R.array.Audio76244_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress for an expansion that was started before this instance
            // existed.
            if (Audio76244_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the initial rotation.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 takes the icon color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Binding is requested before the receivers are registered, and updateControls then shows the
     * no-track state until onServiceConnected fills in the real one.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        startService();
        registerReceivers();
        updateControls();
    }

    /**
     * The list position is saved on every pause, since onPause is the last callback that is
     * guaranteed to run before the process can be killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, so two writes to
     * the JSON file do not overlap. It then cancels the cache pass, unbinds both services,
     * unregisters all receivers, drops cached views and collapses the refresh action. onStart
     * restores all of it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio76244_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was requested but not yet connected is unbound too, so the pending
        // connection does not deliver a service to a stopped activity.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again lazily by setTrackTitle and updateControls.
        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * Cancels a running track info fetch, so its callback does not show dialogs on a destroyed
     * activity. Stops the blink timer so it no longer touches the view.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable lists resync. The manager's last recorded status decides what to do:
     * EXPANDED runs the expansion again, and SAVED reloads the file if it is at most 24 hours old.
     * Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            final PlaylistStatus status = Audio76244_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 ms × 60 × 60 × 24 = 86,400,000 ms, the same limit onCreate uses.
                final long HOURS_24 = (long) (1000L * 60 * 60 * 24);
                loadPlaylistFromFile(HOURS_24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private int initialRotation = -1; // Display rotation at creation

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones read in onCreate. The scroll position of the info dialog is
     * captured only while that dialog is showing. The other track info strings are always written,
     * even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (gettingTrackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadHtml);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // trackInfoView is the view inflated for dialog 2; its scroll view's current offset is
        // restored by onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission for the system
        // write-settings screen. If the permission is granted on return, the remembered ringtone
        // request continues with the storage check. Otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the context-menu types 1, 2 and 3 that requestRingtonePermission
     * passed to requestPermissions. They map to sound types 1, 2 and 4. A denial does nothing. The
     * pending request is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            // Type 3 maps to sound type 4, which getSoundTypeName names as the alarm sound.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    // ===================================================================================
    // Clicks and menus
    // ===================================================================================

    @Override
    public void onClick(View view) {
        // Play pushes the list into the service and plays its current index, or 0 without a list.
        // Prev and next go to the service when it is on this list. Otherwise they only move the
        // activity list's current index and redraw. Shuffle toggles between SEQUENTIAL and
        // SHUFFLE, and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventPrefix();
                getString(R.string.Audio76244_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Without this list in the service, the current row is moved locally; the next play
            // then starts from it.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves one step in the cycle. For example, OFF becomes ONE_TRACK with the
            // "repeating current song" toast.
            switch (getRepeatModeSetting()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position set when the menu was built, and -1 goes to the superclass.
     * The group id picks the action. Groups 1 to 3 need WRITE_SETTINGS from API 23 before the
     * storage permission check. Groups 11 to 19 handle downloading, playing, pausing, stopping,
     * restarting and deleting cached copies of a row. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Shows the progress dialog; onPrepareDialog for id 3 then starts the fetch for
        // gettingTrackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    gettingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // The share text normally comes from getShareText. The app-name text is used only if
            // that comes back empty. A missing playlist or item shows a toast instead of sharing.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = getShareText(track);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track, then plays it. The play command is wrapped in a PendingIntent
            // that the cache service fires when the download completes. It carries the row index,
            // playlist id, manager key prefix, title and a pending reload of the saved playlist.
            // Live streams and tracks that cannot be downloaded are skipped.
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // it is not matched to an earlier PendingIntent with an equal intent,
                        // which would be reused with the old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_MANAGER_PREFIX", Audio76244_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio76244_PlaylistManager.createLoadIntent(this, "Audio76244_playlist.json");
                        playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service gets the call directly. Otherwise the same
                            // request is sent as a DOWNLOAD intent with the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio76244_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same two routes as case 11, with autoplay false.
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(track.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventPrefix();
                getString(R.string.Audio76244_activity_title);
                break;
            // Pause and stop (case 17) act only when the service is on this list and the row is
            // its current track, so a menu opened on another row has no effect.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setActive(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setActive(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                break;
            // Restarting the playing row seeks the service to 0. The stored progress of the row is
            // reset whenever the cache service is bound. The rows are redrawn only if something
            // changed.
            case 18:
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The cached copy is deleted directly when the cache service is bound, otherwise by a
            // DELETE intent to AudioCacheService.
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
     * is fetched. Both are filled in onPrepareDialog, which runs on every showDialog. Other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
            // a fresh one and starts a new fetch in onPrepareDialog. A cancel with no running task
            // leaves the dialog cached.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider and text only when its string is non-empty, and hides all three otherwise. An
        // empty title shows the no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch that matches the item type. Live streams use StreamInfoTask through
            // the show-info callback, assets use AssetInfoTask, and everything else uses
            // FileInfoTask. Each path ends by removing dialog 3 and showing dialog 2. With no item
            // the progress dialog is removed at once.
            final AudioItem trackItem = gettingTrackInfoItem;
            if (trackItem != null) {
                // Streams whose URL equals lastBadHtml skip the network fetch and go straight to
                // showShoutcastInfo with empty metadata.
                if (trackItem.trackType.isLiveStream()) {
                    if (shouldFetchShoutcastInfo(trackItem.uri)) {
                        gettingTrackInfoItem = trackItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio76244_ShowTrackInfoCallback(Audio76244.this, trackItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showShoutcastInfo(trackItem, StreamMetadata.empty());
                    return;
                }
                gettingTrackInfoItem = trackItem;
                // Shared by the asset and file tasks. It fills the dialog fields from the metadata
                // and falls back to the item title when the metadata has none. The stream status
                // section is cleared.
                InfoTask.Callback listener = new InfoTask.Callback() {
                    @Override
                    public void onInfoReady(StreamMetadata info) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : trackItem.title;
                        trackInfoAlbum = info.album;
                        trackInfoArtist = info.artist;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = trackItem.uri;
                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "audio" and URI "a.mp3" open "audio/a.mp3". An empty or
                        // null folder uses the URI as it is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(trackItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask urlTask = new FileInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{trackItem.uri});
                return;
            }
            // No item to fetch, for example after a cancel, so the progress dialog is removed in a
            // posted runnable.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The refresh item is kept only when needRefreshAction is set. A progress request remembered
     * in startProgressWhenReady is replayed here, because this is the first point where
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Ticks the submenu entry matching the current shuffle and repeat settings every time the menu
     * opens. Repeat defaults to the off entry for OFF or any unlisted mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatModeSetting()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and expands the playlist again. The repeat entries are
     * handled only when a playlist exists and otherwise fall through to the superclass. The
     * shuffle entries apply the mode but report false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio76244_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // While the service has a prepared track, the share text is "listening to" plus its
            // title, followed by its URL when the item has a shareable one. Otherwise the text
            // comes from the activity's current row. The app name is the last fallback.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Always returns "audio_event": "Audio" is lowercased to "audio" and "_event" is appended.
     */
    private static String getEventPrefix() {
        StringBuilder prefix = new StringBuilder();

        prefix.append("Audio");
        String lowercasePrefix = prefix.toString().toLowerCase();
        prefix = new StringBuilder();
        prefix.append(lowercasePrefix);
        prefix.append("_event");
        return prefix.toString();
    }

    // ===================================================================================
    // Ringtones
    // ===================================================================================

    private int pendingPermissionType = -1;
    /**
     * The ringtone request that is waiting for a permission answer: the context-menu type (1 to 3)
     * and the row index. -1 in both means nothing is pending. They survive the round trip through
     * the permission prompt or the settings screen.
     */
    private int pendingItemIndex = -1;

    /**
     * WRITE_SETTINGS is granted at install time below API 23 (M), so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone. PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the request, then needs WRITE_EXTERNAL_STORAGE. If it is already granted, the
     * sound is set at once and the pending state cleared. Otherwise the permission is requested
     * with the type as request code, after a confirm dialog when the system asks for a rationale,
     * and onRequestPermissionsResult resumes the request.
     */
    private void requestRingtonePermission(final int type, final int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Declining or cancelling the explanation clears the pending request, so a later
            // permission result cannot act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Explain why the permission is needed before asking again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio76244.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Context-menu types map to sound types: 1 → 1 (ringtone), 2 → 2 (notification), 3 → 4
            // (alarm).
            switch (type) {
                case 1:
                    setAsSound(itemIndex, 1);
                    break;
                case 2:
                    setAsSound(itemIndex, 2);
                    break;
                case 3:
                    setAsSound(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The result returns
     * to onActivityResult with request code 50, which continues the pending request. Declining or
     * cancelling clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev468896.app507958"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks, in order: storage mounted, playlist present, valid row, not a live stream, and for
     * sound type 1 a phone radio. Each failure shows a toast and returns. On success the item, the
     * playlist folder and the type are sent to SetRingtoneService, which reports back through the
     * ringtone broadcasts.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone (type 1) needs a phone. Notification and alarm sounds are set on any
        // device.
        if (!hasPhone() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Sound types 1, 2 and 4 name the ringtone, notification sound and alarm sound. Any other
     * value throws IllegalArgumentException. For example, 3 gives "Invalid type: 3".
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameResId = R.string.ringtone;
                    break;
                case 2:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * The same listener serves both buttons and tells them apart by the `which` argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing without a button calls cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private Toast toast = null;

    /**
     * Empty or null messages show nothing. One Toast instance is created on first use and its text
     * is replaced before each show.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Applies the mode to the service and to the activity list, updates the icon and stores it
     * under REPEAT_MODE, the key loadRepeatMode reads. A toast appears only for a non-empty
     * message; the options-menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle drawable and tints it with the secondary color. SHUFFLE
     * keeps the current drawable and tints it with the primary color. drawableResId holds a color
     * here, not a resource id.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int drawableResId;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    drawableResId = this.secondaryIconColor;
                    break;
                case SHUFFLE:
                    drawableResId = this.primaryIconColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(drawableResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat drawable in the secondary color. ONE_TRACK switches to the
     * repeat-one drawable in the primary color. ALL_TRACKS uses the plain drawable in the primary
     * color. The final setColorFilter sets the tint for all three cases.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int drawableResId;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    drawableResId = this.secondaryIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    drawableResId = this.primaryIconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    drawableResId = this.primaryIconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(drawableResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity list and reshuffles it when turning shuffle on. The
     * service's list gets the same mode, and is reshuffled separately under the condition below.
     * The icon is updated and the mode stored under PLAYLIST_MODE, the key loadShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // When the activity adopted the service's list in onServiceConnected, both references
        // point at one object, so it was already shuffled above.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only re-shuffle if the order differs from the current playlist
                boolean isSame = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!isSame) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

}
