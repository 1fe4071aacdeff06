/*
 * Drives a podcast episode list: it shows a playlist in a RecyclerView and turns list taps,
 * context menu choices and options menu items into calls or command intents for an audio playback
 * service and an audio cache service. The playlist is built in onCreate from four string-array
 * resources, or, when those resources are expandable, comes from a playlist manager service that
 * loads, expands and saves a JSON file and reports back through local broadcasts. onStart binds
 * both services and registers four local receivers, and onStop undoes each step. CacheSyncTask
 * reconciles cache records with files on disk and with the player state in the background.
 */
package com.mivorio.dev468896.app507958;

import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click, long-click, context-menu and adapter-context listener, so
 * PlaylistAdapter2 (created in refreshList with this passed three times) calls back into
 * onItemClick and onCreateItemContextMenu with the row's track index.
 */
public class Podcast_1610283819_3ea11d6ab4 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener,
        PlaylistAdapter2.AdapterContextListener,
        PlaylistAdapter2.ContextMenuListener {
    /**
     * Request codes for the storage permission prompt. They double as context menu group ids:
     * onContextItemSelected routes groups 1, 2 and 3 into the permission flow with the same
     * number, and onRequestPermissionsResult maps that number back to the RingtoneManager type to
     * set.
     */
    private static final int PERMISSION_STORE_AS_RINGTONE = 1;
    private static final int PERMISSION_STORE_AS_NOTIFICATION = 2;
    private static final int PERMISSION_STORE_AS_ALARM = 3;
    /**
     * Request code for the system write-settings screen started by requestSettingsPermission;
     * onActivityResult matches it to resume with the storage step.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs: showDialog builds each once through onCreateDialog and refills
     * it in onPrepareDialog on every show, and removeDialog discards the progress dialog so the
     * next show builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * File names handed to the playlist manager and the cache service. The cache service first
     * merges the file named audio_cache.dat and then switches to _CACHE_FILE, both in
     * onServiceConnected and in onStart.
     */
    private static final String _PLAYLIST_FILE = "Podcast_1610283819_3ea11d6ab4_playlist.json";
    private static final String _CACHE_FILE = "Podcast_1610283819_3ea11d6ab4_cache.dat";
    /**
     * Gates the download and download-and-play entries in the item context menu; the cancel and
     * stream entries are added without it.
     */
    private static boolean downloadEnabled = true;

    /**
     * One helper shared by every instance of this screen; shouldShowAds asks it whether ads are
     * enabled.
     */
    private static MivorioActivity.AdHelper adManager = new MivorioActivity.AdHelper();

    /**
     * Builds the event name "podcast_event" by lower-casing the activity type.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Track index reported through onPositionChanged; a report of -1 is ignored and any other
     * value is stored.
     */
    private int selectedIndex;

    /**
     * Local broadcast actions from the cache service; onStart registers AudioCacheServiceReceiver
     * for all seven, and its onReceive tells them apart.
     */
    private static final String ACTION_AUDIO_DOWNLOADED = "com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_AUDIO_ALREADY_IN_CACHE = "com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_AUDIO_CACHE_STATUS_CHANGE = "com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_AUDIO_CACHE_DELETED = "com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED";
    private static final String ACTION_AUDIO_CACHE_LOADED = "com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED";
    private static final String ACTION_AUDIO_CACHE_CANCELLED = "com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_AUDIO_CACHE_ERROR = "com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR";

    /**
     * Text last shown in the track title view; it is saved under "StatusText" and reapplied in
     * onCreate so an error message survives recreation.
     */
    private String statusText;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy, so it stays set after
     * onStop unbinds the service.
     */
    private AudioService audioService;
    /**
     * Each receiver field is created and registered in onStart only while null and set back to
     * null after unregistering in onStop, so a non-null field means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in cacheConnection and cleared in onStop after unbinding; it is also passed to the
     * adapter as its CacheList.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest cache sync task; startCacheSync replaces it on each call and onStop cancels the one
     * held here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for a newly shown track.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog, set by showTrackInfo and saved and restored one by one so
     * the dialog can be refilled after recreation; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is saved as a Parcelable under "GettingTrackInfo", and
     * onPrepareDialog reads it to start the fetch, so it must be set before
     * showDialog(DIALOG_GET_TRACK_INFO).
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and in onDestroy, and
     * cleared by showTrackInfo when a result arrives.
     */
    InfoTask pendingTask;
    /**
     * audioBinding is set before bindService so onStart does not bind again while a connection is
     * pending; audioBound is set once connected. onStop unbinds when either is true and resets
     * both.
     */
    private boolean audioBinding = false;
    private boolean audioBound = false;
    /**
     * True while the track info dialog is meant to be open; its OK button and cancel listener
     * clear it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isNewHtml with an item's uri to choose between querying stream info and showing
     * empty metadata; saved and restored under "LastBad7Html".
     */
    volatile String lastUrl;
    /**
     * Set when the instance is retained across a configuration change and cleared in onPause.
     */
    private boolean retainedForConfig;
    /**
     * cacheServiceStarted is set before the start-and-bind in onStart and cacheServiceBound once
     * connected; onStop unbinds when either is set and clears both together with cacheService.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Track to play once the service and the playlist are both ready, read from the
     * "AutoPlayTrack" extra; -1 means none. Whichever of onServiceConnected or refreshList runs
     * with both ready consumes it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 once ready; handled like autoPlayTrack, which takes precedence over it, and
     * cleared after use.
     */
    private boolean playFirstOnLoad;

    /**
     * True when the resource track lists are expandable, in which case the playlist comes from the
     * playlist manager (load, expand, save) instead of being built in onCreate; it also gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * The adapter is created lazily in refreshList, so callers cast getAdapter() to
     * PlaylistAdapter2 and check it for null.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row on pause and to scroll back to it in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item found in onCreateOptionsMenu when refreshAvailable; its action view is expanded
     * while an expand runs. It is null before the menu exists or when refresh was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressActive records that refresh progress should show while the menu item did not exist
     * yet, so onCreateOptionsMenu expands it later; refreshAvailable keeps the refresh item in the
     * menu. Both are saved across recreation.
     */
    private boolean progressActive;
    private boolean refreshAvailable;

    /**
     * List shown by the adapter; replaced by the manager's playlist on load or expand, and by the
     * service's own instance when isSameAs matches, so both then share index and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheList cacheData;

    /**
     * Views looked up lazily by setStatusText and setCurrentTimeText; playTrack and onStop null
     * some of them so the next call finds the current view again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Index of this activity from AppUtils.getActivityIndex, used to pick the app name when share
     * text has nothing else to say.
     */
    int defaultIndex = -1;

    /**
     * Set-as flow in progress: a PERMISSION_STORE_AS_* group and the track index, both -1 when
     * idle. They survive the trip through the settings screen or the permission prompt and are
     * reset wherever the flow ends.
     */
    private int pendingPermissionGroup = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by setRepeatMode, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;

    private int noValue = -536870913;
    private int noValueSentinel = -536870913;

    /**
     * Feature switches: with a flag false, its set-as group does nothing in onContextItemSelected,
     * or the share entry is not added; shareActionEnabled controls the share action in the options
     * menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Next visibility applied by titleBlinker; flipped on every tick.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so info callbacks from background tasks post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Context menu group ids. Each item's id is the track index, so onContextItemSelected gets the
     * action from the group and the track from the id; groups 4 and 6 are share and track info.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Connection for AudioService. On connect it reconciles playlists: an empty service list
     * receives ours, a matching one replaces ours, and a different non-empty one is left alone;
     * then it starts a cache sync and consumes any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; the null check below covers an empty
            // reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // The service has nothing queued, so this screen's list becomes its playlist.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter2 contentAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (contentAdapter != null) {
                        contentAdapter.setPlaylist(serviceList);
                    }
                }
                // Resync cache states now that the current item and playing state are known.
                startCacheSync();
                // Auto-play runs here when the service connects after the playlist exists;
                // refreshList covers the opposite order. Both pending flags are cleared so it runs
                // once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Re-runs onPrepareOptionsMenu so the go-to-current-track item reflects the service's
            // playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value.
            audioBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it selects this screen's cache file, hands the
     * service to the adapter as its CacheList and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Merge first, then switch; onStart repeats the same two calls when the service is
            // already bound.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.switchTo(_CACHE_FILE);
            // Reactivates the player when it already holds this screen's playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter2 contentAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (contentAdapter != null) {
                contentAdapter.setCacheList(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the cache from the adapter so rows stop reading the lost service;
            // cacheService itself is cleared only in onStop.
            cacheServiceBound = false;
            cacheData = null;
            PlaylistAdapter2 contentAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (contentAdapter != null) {
                contentAdapter.setCacheList((CacheList) null);
            }
        }
    };

    /**
     * Each tick shows or hides the current-time view, which makes it blink; without the view the
     * flag is not flipped.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms while the service reports playing; it stops once playback stops or the service or seek
     * bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position: the bar gets -1 and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The intent carries only the file name, so the playlist itself goes through the manager's
     * static setLastPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.action.SAVE",
                null, this, Podcast_1610283819_3ea11d6ab4_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", _PLAYLIST_FILE);
        Podcast_1610283819_3ea11d6ab4_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * PendingIntents whose intents differ only in extras are matched as the same one, and with
     * flags 0 the first one's extras are kept, so callers pass a fresh code from
     * RequestCodes.next() to keep each track's play command distinct.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist list, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, list, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY command for AudioService. The player type extra is always 2, the same value
     * this screen writes to audioService.playerType. The title extra is left out when null or empty. The
     * intent also carries a PendingIntent that starts the playlist manager's load of
     * _PLAYLIST_FILE, made with a fresh code from RequestCodes.next() for the same reason as
     * above.
     */
    private static Intent buildPlayIntent(Context context, Playlist list, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
        if (list != null) {
            intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_ID", list.id);
        }
        intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1610283819_3ea11d6ab4_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev468896.app507958.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1610283819_3ea11d6ab4_PlaylistManager.createLoadIntent(context, _PLAYLIST_FILE);
        PendingIntent pendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds share text "title (album, artist, date) uri", leaving out empty parts with their
     * commas, and wraps it in the listening_to string. With no title it uses the uri alone; with a
     * null item the string is formatted with empty text. Example: title "Ep 1", no album, artist
     * "Ann" and a parseable date give "Ep 1 (Ann, short date) " followed by the uri.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string goes through DateParser and is shown as a date with
                            // abbreviated names, formatted for the device locale.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // Only the date remains, so it follows "(" without a leading comma.
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }
                text = title + item.uri;
            } else {
                // No title: use the uri alone, or leave the text empty when it is missing too.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Asks the playlist manager to load _PLAYLIST_FILE, sending maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; callers pass 86400000 (24 hours) or 0. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.action.LOAD",
                null, this, Podcast_1610283819_3ea11d6ab4_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", _PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by info callbacks, possibly off the main thread, so the dialog work is posted to
     * handler. The pending fields are cleared first, so a later cancel of the progress dialog
     * finds no task to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");
                    // StreamMetadata.empty() is compared by identity; only real metadata adds the
                    // stream title and the listener figures.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Example: item title "Show" and stream title "Song" give "Show", two line
                        // separators, then "Song".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status;
                        // online is an int flag; any non-zero value counts as online.
                        if (metadata.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(status).append(newLine)
                                .append(getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream data and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // The flag must be true before showDialog, since onPrepareDialog fills the
                    // dialog only while it is set; removeDialog above dropped the progress dialog
                    // so it is built afresh next time.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, persists its enum name under
     * "REPEAT_MODE" in a private preferences file with a synchronous commit, and shows message in
     * the shared toast when non-empty; options menu choices pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev468896.app507958.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissal without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null value that differs from lastUrl; while lastUrl is null every non-null
     * value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastUrl);
    }

    /**
     * Storage step of the set-as flow. Without the storage permission it asks, first through a
     * rationale dialog when the system advises one, using the group as request code so
     * onRequestPermissionsResult can continue; with the permission already granted it calls
     * setTrackAs at once.
     */
    private void requestStoragePermission(int permissionType, int index) {
        pendingPermissionGroup = permissionType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending group (1, 2 or 3),
                                        // matching the cases in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast_1610283819_3ea11d6ab4.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    // The negative button ends the flow.
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The request answers later through onRequestPermissionsResult, so the pending
                // fields stay set here.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionGroup);
            return;
        }
        // Already granted: map the group to its RingtoneManager type and continue directly, then
        // end the flow.
        switch (pendingPermissionGroup) {
            case PERMISSION_STORE_AS_RINGTONE:
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_STORE_AS_NOTIFICATION:
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_STORE_AS_ALARM:
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionGroup = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Settings step of the set-as flow, used when the app may not write system settings: after
     * confirmation it opens the system screen for this package, and onActivityResult continues
     * with requestStoragePermission if writing is now allowed.
     */
    private void requestSettingsPermission(int permissionType, int index) {
        pendingPermissionGroup = permissionType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: data URI scopes the settings screen to this app.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev468896.app507958"));
                                startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Gives list to the service while keeping its place. If the service playlist is not
     * isSamePlaylist with this screen's playlist field, it must be isSameAs list or the method
     * returns and the service keeps its own; its index is then carried into list, re-found from
     * the current item (as an item, then by uri) when it is -1 or points elsewhere. Example:
     * service index 3 but its current item sits at 5 in list, so list gets 5.
     */
    private void updatePlaylistState(Playlist list) {
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.isSameAs(list)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1) {
                                index = list.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist.
                list.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, which then simply receives list.
            audioService.setPlaylist(list);
            audioService.playerType = 2;
        }
    }

    /**
     * Caches the title view on first use; playTrack and onStop null it so the next call looks it
     * up again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Final step of the set-as flow. Checks run in order: external storage mounted, playlist
     * present, index valid, item not a live stream, and for ringtones a phone radio; each failure
     * shows a toast and stops. Success hands item, folder and type to SetRingtoneService, which
     * answers with a local broadcast.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    boolean canSetRingtones = hasPhone();
                    if (!canSetRingtones && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE blocks setting a
     * ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Readable name for toasts; any type other than the three RingtoneManager constants throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:         nameResId = R.string.ringtone;                      break;
            case RingtoneManager.TYPE_NOTIFICATION:     nameResId = R.string.notification_sound;            break;
            case RingtoneManager.TYPE_ALARM:            nameResId = R.string.alarm_sound;                   break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Makes trackIndex current in the playlist, then, when the adapter has an item there and the
     * service is bound, gives the service the playlist and starts it with a play intent; otherwise
     * only the index changes. A saved cache position of 0 or more is sent as SEEK_TO so playback
     * resumes there.
     */
    private void playTrack(int trackIndex) {
        final Playlist list = playlist;

        if (list != null) {
            list.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter rather than the playlist, so an adapter not yet created
        // means no playback.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(list);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getActionPlay(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Dropped so setStatusText finds the title view again.
            trackTitleView = null;
            // If not yet bound, binds with the same play intent; audioBinding keeps onStart from
            // binding a second time.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each call creates and runs a new task; the field holds only the newest, which onStop
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Sets up the list, restores dialog and menu state, then obtains the playlist one of three
     * ways: wait for a load the manager is already running, ask the manager to load a saved
     * expandable playlist, or build a fixed one from resources and show it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
        // Local flag shadowing the field: it also turns true when a track info fetch was pending,
        // so either case makes loadPlaylist use a max age of 0.
        boolean showingTrackInfo = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is kept.
        if (defaultIndex == -1) {
            defaultIndex = AppUtils.getActivityIndex(this);
        }

        // Restores the fields written by onSaveInstanceState, key by key.
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Assignment inside the condition: the status text is reapplied only when one was
            // saved.
            if ((statusText = savedInstanceState.getString("StatusText")) != null) {
                setStatusText(statusText);
            }

            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // A load already in progress will broadcast its result, so none is started. On a fresh
        // start expandability is computed and refresh offered to match; if the manager is
        // expanding, refresh progress is shown.
        if (Podcast_1610283819_3ea11d6ab4_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1610283819_3ea11d6ab4_track_types,
                        R.array.Podcast_1610283819_3ea11d6ab4_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Podcast_1610283819_3ea11d6ab4_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1610283819_3ea11d6ab4_track_types,
                    R.array.Podcast_1610283819_3ea11d6ab4_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Max age 0 while track info is being restored; otherwise 86400000 ms, which is 24
                // hours.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // Not expandable: the playlist comes straight from four parallel resource arrays
                // of files, titles, descriptions and types, with manual expansion, repeat off and
                // the episode activity as item class, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1610283819_3ea11d6ab4/podcast_playlist_14";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast_1610283819_3ea11d6ab4_track_files,
                        R.array.Podcast_1610283819_3ea11d6ab4_track_titles,
                        R.array.Podcast_1610283819_3ea11d6ab4_track_descriptions,
                        R.array.Podcast_1610283819_3ea11d6ab4_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Returns SEQUENTIAL, the mode given to built, loaded and expanded playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * setTrackAs goes on only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog whose cancel stops the
     * pending fetch, and the track info dialog around a freshly inflated trackInfoView. Other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog pDlg = new ProgressDialog(this);
                pDlg.setMessage(getString(R.string.getting_track_info));
                pDlg.setIndeterminate(true);
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch is running; removeDialog makes the next
                        // show build a fresh progress dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = pDlg;
                break;
            }
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(Podcast_1610283819_3ea11d6ab4.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Podcast_1610283819_3ea11d6ab4.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear the flag, so the dialog is no longer
                            // treated as open when state is saved.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs before each showing. For DIALOG_TRACK_INFO it fills the title and five optional
     * sections (artist, album, year, stream data, description), each with heading, divider and
     * text hidden when its value is null or empty. For DIALOG_GET_TRACK_INFO it starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A null or empty value hides heading, line and text together; otherwise all three
                // show. The sections below follow the same pattern.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored
                        // trackInfoScrollY offset fits the measured text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // pendingItem chooses the fetcher: live streams query stream metadata, assets are read
            // through an asset file descriptor, and other items are read by uri. Each task reports
            // to a callback that ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A uri equal to lastUrl skips the query and shows the info with empty
                    // metadata.
                    if (this.isNewHtml(item.uri)) {
                        pendingItem = item;
                        InfoTask.Callback callback = new Podcast_1610283819_3ea11d6ab4_ShowTrackInfoCallback(Podcast_1610283819_3ea11d6ab4.this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    // Non-stream info carries no stream data, so the callback passes null
                    // metadata; a null result shows nothing.
                    InfoTask.Callback callback = new InfoTask.Callback() {
                        @Override
                        public void onInfoReady(StreamMetadata info) {
                            if (info != null) {
                                showTrackInfo(item, (StreamMetadata) null);
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            // Assets live under the playlist folder when one is set: folder
                            // "podcasts" and uri "ep1.mp3" open "podcasts/ep1.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Podcast_1610283819_3ea11d6ab4.this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item: close the progress dialog with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Podcast_1610283819_3ea11d6ab4.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Reloads the banner into contentAdLayout after the base refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ad visibility comes from the shared helper, queried with the argument "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adManager.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
    }

    @Override
    protected final boolean isSubActivity() {
        return false;
    }

    /**
     * Supplies audio_main as the content layout for the base class.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Activity class names come from the activity_000_classes array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play, pause and stop go to the service only when it is bound; prev and
     * next go to the service when it holds this playlist, otherwise they move the local cursor and
     * redraw the list; repeat cycles the mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getActionPlay(),
                            null,
                            this,
                            audioService.getClass());
                    // Index 0 when there is no playlist.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getString(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying checks only that the service holds this list, so a paused or
                // stopped service still receives the rewind.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getActionRewind(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getActionSkip(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String message = newMode == Playlist.ShuffleMode.SHUFFLE
                        ? getString(R.string.audio_shuffle_is_on)
                        : getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode; a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected final void onPositionChanged(int trackIndex, int id) {
        if (trackIndex != -1) {
            selectedIndex = trackIndex;
        }
    }

    /**
     * Opens the episode screen for the tapped track after the interstitial step; the playlist
     * travels through the manager's static setLastPlaylist and only the index goes in the intent.
     * CLEAR_TOP closes activities above an existing episode screen in the task instead of stacking
     * another. Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        int trackIndex = index;
        Intent intent = new Intent(this, Podcast_1610283819_3ea11d6ab4_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1610283819_3ea11d6ab4_PlaylistManager.setLastPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the per-track menu with the index as item id. Without a bound cache service only
     * share is offered. Remote, non-local items not yet available in the cache get download and
     * stream choices; the others get play, pause, stop, rewind and delete based on the playlist's
     * recorded playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isAvailable(item.uri)) {

                    if (downloadEnabled) {
                        CacheItem.CacheState downloadState = cacheService.getStatus(item.uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; download-and-play is also hidden while it streams.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = cacheService.getStatus(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Current means the service holds this playlist and index is its current
                    // track; pause needs it playing, stop needs it playing or paused, and rewind
                    // needs a position above 0.
                    boolean isCurrent = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    // The state comes from playlist.playbackState, copied from the service by
                    // updatePlaylistState, not from the service directly.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this is the current track and already Playing; pause
                    // shows while Playing or Preparing, stop in any state but Stopped.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete only when a cached copy is available.
                    if (item != null && cacheService.isAvailable(item.uri)) {
                        menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group the action; an id of -1 or an unknown group
     * goes to the superclass. Pause, stop and the player seek in rewind act only on the service's
     * current track of this playlist; download and delete use the bound cache service or fall back
     * to a command intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int index = item.getItemId();
        int group = item.getGroupId();
        if (index != -1) {
            AudioItem track;
            switch (group) {
                // Track info: pendingItem must be set before showDialog because onPrepareDialog
                // reads it to start the fetch.
                case 6:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            pendingItem = track;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Set as ringtone: when settings can be written, go straight to the storage step;
                // otherwise the settings screen comes first and onActivityResult resumes.
                // Notification and alarm below work the same way.
                case PERMISSION_STORE_AS_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_STORE_AS_RINGTONE, index);
                        } else {
                            requestSettingsPermission(PERMISSION_STORE_AS_RINGTONE, index);
                        }
                    }
                    break;
                }
                case PERMISSION_STORE_AS_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_STORE_AS_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(PERMISSION_STORE_AS_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case PERMISSION_STORE_AS_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_STORE_AS_ALARM, index);
                        } else {
                            requestSettingsPermission(PERMISSION_STORE_AS_ALARM, index);
                        }
                    }
                    break;
                }
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            // Only items where isRemote() is true and that are not live streams
                            // are downloaded.
                            if (track.isRemote() && !track.trackType.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent distinct from
                                // earlier download-and-play requests.
                                int requestCode = RequestCodes.next();
                                PendingIntent autoplayIntent = buildPlayPendingIntent(this, playlist, index, track.title, requestCode);
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(track.uri, false, true, autoplayIntent);
                                    } else {
                                        // Not bound: the same request goes to the service as a
                                        // DOWNLOAD command intent with the uri, the auto-play flag
                                        // and the play PendingIntent as extras.
                                        Intent intent = new Intent(
                                                "com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getString(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isRemote() && !track.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case GROUP_STREAM:
                // Stream and play both start playback through playTrack, which resumes from a
                // saved cache position.
                case GROUP_PLAY:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
                    break;
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Acts only on the service's current track of this playlist; the choice is
                        // ignored for other rows.
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getActionPause(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getActionStop(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Current track: seek the player to 0 and clear its saved cache position. Other
                // tracks: clear the saved position only, when the cache service is bound. The list
                // is redrawn after either change.
                case GROUP_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needsRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_DELETE:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev468896.app507958.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Share sends describeItem's text as plain text; a missing playlist or item shows
                // an error toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(index);
                            if (track != null) {
                                String html = describeItem(track);
                                if (html.length() == 0) {
                                    html = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, html);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the options menu, promotes or removes share, and keeps or removes refresh. When
     * progress was requested before the menu existed (progressActive), the refresh action view is
     * expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any info fetch and drops the task, the pending item and the service reference, which
     * onStop leaves set.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions; an unhandled id (the shuffle items, a repeat choice with no playlist,
     * or any other id) falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId) {
            // Opens the episode screen for the current track when the service holds this playlist
            // and it has a current index; otherwise a toast. onPrepareOptionsMenu hides the item
            // under the same test.
            case R.id.goto_current_track: {
                boolean doIt = false;
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    int curIndex = playlist.getCurrentIndex();
                    if (isCurrent && curIndex != -1) {
                        doIt = true;
                        Intent intent = new Intent(this, Podcast_1610283819_3ea11d6ab4_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", curIndex);
                        Podcast_1610283819_3ea11d6ab4_PlaylistManager.setLastPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!doIt) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
                // The list position is saved before expanding, since refreshList scrolls the
                // reloaded list back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                String text = "";
                // A prepared service supplies its track title, skipped when it equals the no_track
                // string, followed by the current uri. Otherwise the current playlist item is
                // described; empty text falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                        text = title;
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            // Menu repeat choices change the mode without a toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track to the activity's preferences each time the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * For manager-backed playlists, reloads on return: an EXPANDED status expands again and a
     * SAVED one loads the file with a 24-hour max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1610283819_3ea11d6ab4_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the instance is being kept for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The info dialog's scroll offset is stored only when the dialog
     * is open and its view exists; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Go-to-current-track is visible only when the service holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                int curIndex = playlist.getCurrentIndex();
                if (isCurrent && curIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four
     * receivers. The binding flags and null receiver checks make a repeated onStart skip work
     * already done.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            // START action with player type 2; playlist handover happens in audioConnection once
            // connected.
            Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // Started as well as bound, so the unbind in onStop alone does not destroy the
            // service.
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.switchTo(_CACHE_FILE);
        }

        // The cache receiver listens for all seven cache actions in the default category.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_AUDIO_DOWNLOADED);
            intentFilter.addAction(ACTION_AUDIO_CACHE_STATUS_CHANGE);
            intentFilter.addAction(ACTION_AUDIO_ALREADY_IN_CACHE);
            intentFilter.addAction(ACTION_AUDIO_CACHE_DELETED);
            intentFilter.addAction(ACTION_AUDIO_CACHE_LOADED);
            intentFilter.addAction(ACTION_AUDIO_CACHE_CANCELLED);
            intentFilter.addAction(ACTION_AUDIO_CACHE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Player state, now-playing text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev468896.app507958.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * The request code is the set-as group. A grant runs setTrackAs with the stored index; a
     * denial or an empty result ends the flow, and the pending fields are reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_STORE_AS_RINGTONE: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_STORE_AS_NOTIFICATION: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_STORE_AS_ALARM: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen; canWriteSettings is asked again rather than reading the
     * result code. If allowed and a flow is pending, the storage step follows; if not, the flow
     * ends.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionGroup, pendingTrackIndex);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * sync, unbinds audio (also while only binding), detaches and saves the cache before unbinding
     * it, unregisters the four receivers, and drops cached views and refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast_1610283819_3ea11d6ab4_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheList((CacheList) null);
        }

        // The cache is saved while cacheService is still set; it is nulled just below.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Below API 23 this counts as allowed; from 23 the system's per-app setting decides through
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Background pass that brings the cache records in line with files on disk and, when the
     * player is bound, with what it plays. It returns whether anything changed so onPostExecute
     * redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // Taken on the main thread when the task is created, so the background loop keeps using
        // the same references after onStop or a new load changes the activity's fields.
        private final Playlist playlist;
        private final AudioCacheService cacheService;
        private final AudioService audioService;

        public CacheSyncTask() {
            this.playlist = Podcast_1610283819_3ea11d6ab4.this.playlist;
            this.cacheService = Podcast_1610283819_3ea11d6ab4.this.cacheService;
            this.audioService = Podcast_1610283819_3ea11d6ab4.this.audioService;
        }

        /**
         * A file counts as cached only when a non-empty name maps through getFilePath to a file
         * that exists.
         */
        private boolean isCachedFile(String path) {
            return cacheService != null && path != null && path.length() > 0 && (new File(cacheService.getFilePath(path)).exists());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dataChanged = false;
            if (playlist != null && cacheService != null) {
                // Caching disabled makes every file count as not cached; auto download only
                // controls re-queuing.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The current item matters only when the service holds this playlist;
                    // otherwise AudioItem.empty() is what each item is compared with.
                    boolean audioServiceActive = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = audioServiceActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Marked available but the file is gone, or caching is off: mark
                                // it unavailable.
                                if (cacheItem.available) {
                                    boolean isCached = cacheEnabled && isCachedFile(cacheItem.fileName);
                                    if (!isCached) {
                                        cacheService.setAvailable(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && isCachedFile(cacheItem.fileName);
                                    if (isCached) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto download on, queued items that are remote and not live
                                // streams are sent to download again.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Do not queue a stream
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!audioServiceActive || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (audioServiceActive && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    cacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    dataChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; play states are left alone.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean isCached = cacheEnabled && isCachedFile(cacheItem.fileName);
                                    if (!isCached) {
                                        cacheService.setAvailable(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = cacheEnabled && isCachedFile(cacheItem.fileName);
                                    if (isCached) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return dataChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged result leaves the list as it
         * is.
         */
        @Override
        protected void onPostExecute(Boolean dataChanged) {
            if (!isCancelled() && dataChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise sets progressActive so
     * onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean needsProgressActive = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needsProgressActive = false;
        }
        progressActive = needsProgressActive;
    }

    /**
     * Collapses the refresh action view if present and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to _PLAYLIST_FILE afterwards. A template playlist with this screen's id and modes goes
     * through setLastPlaylist; progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1610283819_3ea11d6ab4_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1610283819_3ea11d6ab4/podcast_playlist_14";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4_Episode";
        Podcast_1610283819_3ea11d6ab4_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1610283819_3ea11d6ab4_track_files);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1610283819_3ea11d6ab4_track_titles);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1610283819_3ea11d6ab4_track_descriptions);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1610283819_3ea11d6ab4_track_types);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", _PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, otherwise swaps in the current playlist and cache,
     * then scrolls to the saved row. With service and playlist ready it handles pending auto-play,
     * playing only when the service is stopped or paused on another playlist; the request is
     * cleared even when it did not play. Example: autoPlayTrack 2 with the service paused on this
     * playlist clears autoPlayTrack without playing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast_1610283819_3ea11d6ab4));
        } else {
            PlaylistAdapter2 contentAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (contentAdapter != null) {
                contentAdapter.setPlaylist(playlist);
                // A null cache service is not passed on, so the adapter keeps the cache it had.
                if (cacheService != null) {
                    contentAdapter.setCacheList(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition in the activity's own preferences, row 0 when
     * none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with 0 when no row is fully visible, plus the playlist's
     * playback state name and current index, using a synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev468896.app507958.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles player broadcasts only while the service holds this playlist; others return at once.
     * State changes redraw the list, position updates move the seek bar, and errors replace the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean isPlaylistPlaying = isPlaylistPlaying();

            if (!isPlaylistPlaying) {
                return;
            }

            if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
                intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. Load and expand adopt the manager's last playlist, force
     * repeat off and the screen's shuffle mode, reconcile it with the service and redraw; a failed
     * load triggers an expand; an expand error hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;

                // Computed before this.playlist is replaced, so it compares the service with the
                // old list: false when no service is bound or it holds a different list, true when
                // its list is null.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleModeOverride = getShuffleMode();

                Playlist list = Podcast_1610283819_3ea11d6ab4_PlaylistManager.getLastPlaylist();
                if (list != null) {
                    Podcast_1610283819_3ea11d6ab4.this.playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleModeOverride;
                    updatePlaylistState(playlist);

                    refreshList();
                    // A loaded list is saved back at once; the expand path relies on the
                    // SAVE_AFTER_EXPANDING extra sent in expandPlaylist instead.
                    savePlaylist();

                    // The service switches to the new instance only when it held this list before
                    // the swap.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so build one from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleModeOverride = getShuffleMode();

                Playlist list = Podcast_1610283819_3ea11d6ab4_PlaylistManager.getLastPlaylist();
                if (list != null) {
                    Podcast_1610283819_3ea11d6ab4.this.playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleModeOverride;
                    updatePlaylistState(playlist);

                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes and a loaded cache file
     * redraw, a loaded file also starts a sync, deleting a listed track's file shows a toast, and
     * an error with a message shows it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            RecyclerView.Adapter adapter;

            if (ACTION_AUDIO_CACHE_STATUS_CHANGE.equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_AUDIO_DOWNLOADED.equals(action) || ACTION_AUDIO_ALREADY_IN_CACHE.equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if (ACTION_AUDIO_CACHE_DELETED.equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1610283819_3ea11d6ab4.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (ACTION_AUDIO_CACHE_LOADED.equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
                if (filename != null) {
                    // Either the merged shared file or this screen's own file counts as this
                    // screen's cache.
                    if (filename.equals("audio_cache.dat") || filename.equals(_CACHE_FILE)) {
                        startCacheSync();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (ACTION_AUDIO_CACHE_CANCELLED.equals(action)) {
                return;
            } else if (ACTION_AUDIO_CACHE_ERROR.equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1610283819_3ea11d6ab4.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
