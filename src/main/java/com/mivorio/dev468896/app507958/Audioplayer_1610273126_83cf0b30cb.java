/*
 * Runs an audio playlist screen. It builds the playlist from resource arrays, or gets it from a
 * playlist manager service, shows it in a RecyclerView, and sends play, pause, skip, seek, shuffle
 * and repeat requests to a bound AudioService as start intents. A second bound AudioCacheService
 * records downloaded copies of tracks, and a background CacheSyncTask brings that record in line
 * with the files on disk and with the player's state. The manager service loads, expands and saves
 * the playlist and answers through local broadcasts, which replace the activity's playlist and
 * refresh the list. Bindings and receivers are made in onStart and released in onStop. Context
 * menus set a track as a ringtone, notification or alarm sound after permission checks, share
 * text, or open a track info dialog that asynchronous metadata tasks fill.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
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

/**
 * Acts as click listener for its own control buttons and for both playlist adapters' item,
 * long-click and context-menu callbacks, so adapter rows call back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audioplayer_1610273126_83cf0b30cb
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener,
        PlaylistAdapter2.AdapterContextListener, PlaylistAdapter2.ContextMenuListener {
    /**
     * Passed as the filename extra on every load, save and expand request, so all three manager
     * actions work on one stored playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1610273126_83cf0b30cb_playlist.json";
    /**
     * Keys for the saved instance state bundle: onSaveInstanceState writes each one and onCreate
     * reads it back on recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Preference key under which saveListPosition stores the playlist's current index next to the
     * list scroll position.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Key that carries startProgressWhenReady, so a refresh progress request made before the
     * options menu existed survives recreation.
     */
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    /**
     * Under this key the item whose info is being fetched is saved as a Parcelable; finding it on
     * restore marks track info as still pending.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * These codes do two jobs. They choose the RingtoneManager type in setRingtoneWithPermission,
     * and they are the permission request codes that onRequestPermissionsResult maps back to the
     * same type.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen. It differs from 1 to 3 so
     * onActivityResult can tell that this result comes from the settings round trip.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids used with showDialog, onCreateDialog and onPrepareDialog. Removing the progress dialog
     * by id forces it to be rebuilt and prepared again next time.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info description. It is saved across recreation and
	 * restored after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Text for the track info dialog sections. A null or empty value hides that section's heading,
	 * divider and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. It is non-null while the progress dialog waits, and is
	 * cleared once results are shown or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	private static boolean firstLaunch = true;
	/**
	 * Metadata task now running. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	InfoTask trackInfoTask;
	/**
	 * Static, so every instance of this activity shares one ad helper.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
	/**
	 * Compared with a track uri by isNewErrorHtml and carried across recreation. It is volatile,
	 * so a write from one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager. It gates loading in onCreate,
     * saving in onStop, reloading or expanding in onRestart, and the refresh menu action.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Sound request code and playlist row waiting on a permission or settings round trip. The
     * value -1 in either means nothing is pending, and every outcome path sets both back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
	
	/* Player elements*/
	
   	private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress indicator was asked for while refreshMenuItem was still
     * null. onCreateOptionsMenu then expands it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is only set when the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible. It is saved so the dialog comes back
     * after recreation, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Local playlist shown in the list. It is replaced by the service's instance when
     * onServiceConnected finds both have the same content, and by the manager's playlist on load
     * or expand broadcasts.
     */
    private Playlist playlist;
    private CacheList pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
   	private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils before it is used for the share
     * fallback text.
     */
    int themeId = -1;
  	private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours for controls. applyThemeColors, called at the end of onCreate, overwrites
     * both before the user sees the controls.
     */
    private int playingColor = -536870913;
    private int idleColor = -536870913;
    /**
     * serviceBinding is set just before bindService, so onStart does not bind twice while a
     * connection is pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flags that decide which context menu entries are added and acted upon.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * the title should be refreshed or blanked.
     */
    private String statusText;
    /**
     * Visibility the next blink tick will apply. The tick flips it after each use.
     */
    private boolean statusBlinkVisible = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on bind, not on connect, so onStop unbinds even if the connection never completed.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper. Metadata
     * callbacks use it to touch dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int backgroundColor;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra, and -1 means none. Whichever path
     * starts playback first resets both fields, so auto play happens at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int initialRotation = -1;
    /* Player elements - end*/

    private static boolean isExternalStorageMounted() {
        // Compares with the state string Environment reports when external storage is mounted with
        // read and write access. Any other state, such as read-only or removed, returns false.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh action view, which serves as the busy indicator. The options menu may
     * not be built yet when a load or expand starts, so without a menu item the request is only
     * recorded.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start it as soon as the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag in both branches, so a menu built later does not start the
     * indicator for an operation that has already finished.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop nulls the cached reference. If the
     * layout has no seek bar, nothing on this screen is updated.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            String timeString;
            // The seek bar is live only when the service is bound and plays this activity's
            // playlist. Any other case resets controls to the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    /* Update the track text view if needed
                     * - Track text view does not exist
                     * - Status text does not exist
                     * - Status text is "No track" (special value)
                     */
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is refreshed only when no view is cached yet, no status text
                        // exists, or the status is the no-track placeholder. This keeps error or
                        // now-playing text that the broadcasts set.
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // The service reports -1 when it has no position, and the bar then shows 0 and
                    // "0:00". The same holds for the duration below.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int length = audioService.getDuration();
                    if (length != -1) {
                        timeString = TimeFormatter.format(length);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);
                    // Starts the once-a-second refresh loop. progressRunnable reposts itself only
                    // while the service is still playing.
                    if (audioService.isPlaying()) {
                        // Progress runnable will schedule itself again
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else { // Not playing any track
                    seekBar.setProgress(0);
                }
                // Only user drags act. A drag seeks the service only when it plays this playlist,
                // but the current time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // A playing service that belongs to another playlist still shows the play button,
                // because updatePlayPauseButtons checks isPlayingCurrentPlaylist again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset path, used when the service is unbound or busy with another playlist. It
                // shows the no-track placeholder, stops blinking and redraws rows so none stays
                // highlighted as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();
                // Need to notify data changed
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent starts, so
     * the service finds the current playlist in place when it handles the request.
     */
    private void savePlaylistFile() {
        Intent managerIntent = new Intent("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.action.SAVE", null, this, Audioplayer_1610273126_83cf0b30cb_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1610273126_83cf0b30cb_PlaylistManager.setLoadedPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Stops the blink timer and forces the time label visible, so a pause that ends in the middle
     * of a blink does not leave the label hidden.
     */
    private void resetStatusBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current time label, which makes it blink while playback is
     * paused. It starts on Paused and stops through resetStatusBlink or onDestroy.
     */
    private BlinkTimer blinker  = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Builds share text: title, then artist, album and year in parentheses, then the uri if the
     * item reports a shareable url. With title "Song", artist "Band", no album and year "1999",
     * the result is "Song (Band, 1999)", put into the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis appears only if at least one of artist, album or year is
                // non-empty. Present values are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // A space separates the uri from any text before it. With no shareable url the uri
                // is left out.
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // An item with no title falls back to its uri. With neither, the text inside the
                // format string stays empty.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Updates the bar and the current time label from the service. It reschedules itself one
     * second later only while playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }

    };

    /**
     * Starts the playlist manager service with the load action.
     * The service will load the playlist from storage if its age is less than maxAgeMillisecs.
     * @param maxAgeMillisecs the maximum age that is acceptable to load the playlist from storage.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        // onCreate passes 86,400,000 ms (24 hours) normally and 0 when a track info dialog is
        // showing or pending. onRestart passes the 24-hour value.
        Intent managerIntent = new Intent("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.action.LOAD", null, this, Audioplayer_1610273126_83cf0b30cb_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(managerIntent);
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the main-thread
     * handler, so it runs there whatever thread the metadata callback came on.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // Missing or empty metadata shows the item title alone. The empty statistics
                    // string hides that section.
                    if (result == null || result == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = ""; // Hide shoutcast info
                    } else {
                        String nl = System.getProperty("line.separator");
                        // A non-empty stream title goes after a blank line. For example, item
                        // title "Morning Show" and stream title "Song A" give "Morning Show", an
                        // empty line, then "Song A".
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines of stream statistics, taken from the metadata fields and
                        // formatted with string resources and the platform line separator.
                        shoutcast = ""
                                + getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = ""; // Now hide
                    trackInfoAlbum = ""; // Now hide
                    trackInfoYear = ""; // Now hide
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top. Only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies the fields set above into
                    // the dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
    }

    /**
     * SHUFFLE tints with playingColor. SEQUENTIAL resets the drawable and tints with idleColor.
     * Any other value takes the same idle look and returns before the shared tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int highlightColor;
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    highlightColor = playingColor;
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    highlightColor = idleColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon, and
     * stores the mode name under PLAYLIST_MODE, where savedShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skips a second shuffle when the service's playlist already has the local order,
                // for example when both refer to the object just shuffled above. The two lists
                // then stay in the same order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes at once, so currentShuffleMode sees the new value on the very next
                // click or menu preparation.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
     * drawable. Enabled modes get playingColor and OFF gets idleColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int highlightColor;
        ImageView repeatIcon;
        repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    highlightColor = playingColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    highlightColor = playingColor;
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    highlightColor = idleColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, the local playlist, the icon and the REPEAT_MODE preference in
     * that order. The toast is shown only for a non-empty message, which the menu paths leave out
     * by passing null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Exactly one of play and pause is visible when both exist. playing is forced false unless the
     * service plays this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && (isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path that service maps the name to.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null argument and for a value equal to lastBadHtml. Callers pass a track
     * uri.
     */
    private boolean isNewErrorHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the request first, because the permission dialog answers asynchronously. With storage
     * permission already granted it sets the sound right away. Otherwise it asks for permission,
     * using the request code so onRequestPermissionsResult knows which sound type to set.
     */
    private void setRingtoneWithPermission(int requestCode, int pos) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = pos;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        switch (permission) {
            case PackageManager.PERMISSION_GRANTED:
                switch (requestCode) {
                    case REQUEST_CODE_SET_RINGTONE:
                        setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case REQUEST_CODE_SET_NOTIFICATION:
                        setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case REQUEST_CODE_SET_ALARM:
                        setAsSound(pos, RingtoneManager.TYPE_ALARM);
                        break;
                }
                // We're done
                pendingPermissionCode = -1;
                // Clears the pending pair because the request finished on the spot. A request code
                // outside 1 to 3 reaches here without setting anything.
                pendingTrackIndex = -1;
                break;
            default:
                // Need to request the permission
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, request the permission again.
                    showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Requests with pendingPermissionCode, which was set at the
                                    // top of the method, so the result maps back to the sound
                                    // type.
                                    ActivityCompat.requestPermissions(Audioplayer_1610273126_83cf0b30cb.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining the rationale drops the pending request, so a
                                    // later permission result cannot act on a stale row.
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }

                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog counts as declining and clears the pending
                            // request.
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                } else {
                    // User doesn't need an explanation -- request a permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingPermissionCode);
                }
                break;
        }
    }

    /**
     * Gives the local playlist to the service and keeps the service's position. If the service
     * holds a playlist for which isSamePlaylist and isSameAs are both false, it returns and leaves
     * the service untouched. If only isSameAs holds, it finds the service's current track in the
     * local playlist.
     */
    private void applyPlaylistToService() {
        if (audioService != null && playlist != null) {
            Playlist playlist1 = audioService.getPlaylist();
            if (playlist1 != null) {
                if (!playlist1.isSamePlaylist(playlist)) {
                    if (!playlist1.isSameAs(playlist)) {
                        return;
                    }
                    // Adjust the current playlist position
                    int curPosition = playlist1.getCurrentIndex();
                    // The service's index is kept only if it is valid and points to the track the
                    // service is playing. Otherwise the track is looked up in the local playlist,
                    // first as an item and then by uri.
                    if (curPosition == -1 || !AudioItem.areSame(playlist1.getItem(curPosition), audioService.getCurrentItem())) {
                        // Track not found at curPosition, so search for it
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            // Try the item first
                            curPosition = playlist.indexOf(curItem);
                            if (curPosition == -1) {
                                // Try file name next
                                curPosition = playlist.indexOf(curItem.uri);
                            }
                        } else {
                            curPosition = -1;
                        }
                    }
                    // An index that was not found leaves the local playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(curPosition)) {
                        playlist.setCurrentIndex(curPosition);
                    }
                }
                // Save player state, too
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Every setPlaylist in this activity is paired with playerType 0.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reuses one Toast, so a quick run of messages replaces the text on screen instead of queuing
     * one toast per message.
     */
    private void showToast(String message) {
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

    /**
     * Stores the pending request and explains why the system write-settings screen is needed. OK
     * opens that screen for this app; onActivityResult then checks the setting and retries the
     * stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI naming this app, so the settings screen opens on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev468896.app507958"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Finds the view on first use and caches it. If the layout has no such view, the call does
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Color.WHITE means no explicit colour: the active colour then comes from the toolbar theme's
     * text colour. The idle colour is the toolbar text colour dimmed against the active one, and
     * both are applied to every control view found.
     */
    private void applyThemeColors(int activeColor) {
        if (activeColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                playingColor = ThemeUtils.getTextColor(this, toolbarTheme);
            }
        } else {
            playingColor = activeColor;
        }
        // Idle equals the active colour unless a toolbar theme attribute exists to derive a dimmed
        // shade from.
        idleColor = playingColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            idleColor = ThemeUtils.getDimmedColor(ThemeUtils.getTextColor(this, toolbarTheme), playingColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter (playingColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter (playingColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor (playingColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(playingColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter (playingColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter (playingColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter (idleColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter (idleColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(playingColor);
        }

    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no playlist, the index
     * is invalid, the track is a live stream, or a ringtone is asked for on a device without a
     * phone. Otherwise it passes the item, folder and type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Not for live streams
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Not for Wi-Fi devices
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the current time view on first use. The blinker also reads the cached view to toggle
     * its visibility.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Negative positions, which the adapter may report for a row with no position, are ignored
     * before anything is played.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventPrefix();
        getString(R.string.Audioplayer_1610273126_83cf0b30cb_activity_title);
    }

    /**
     * The row position is stored as each menu item's id, and the group id names the action, so
     * onContextItemSelected can recover both. Ringtone is offered only on devices with a phone
     * service, and track info only when the row holds an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    contextMenu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    contextMenu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean isSubActivity() {
        return false;
    }

    /**
     * Returns "audio_event".
     */
    private static String eventPrefix() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Hands the manager an empty playlist that has this activity's playlist id, current modes and
     * owner class name. It then sends the four track resource arrays to expand into it and save
     * afterwards, and shows the busy indicator until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1610273126_83cf0b30cb_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1610273126_83cf0b30cb/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audioplayer_1610273126_83cf0b30cb_PlaylistManager.setLoadedPlaylist(playlist);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1610273126_83cf0b30cb_track_files);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1610273126_83cf0b30cb_track_titles);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1610273126_83cf0b30cb_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1610273126_83cf0b30cb_track_types);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        expandRefreshAction();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, so scroll state and views
     * survive reloads. Pending auto play starts only if the service is stopped, or paused on
     * another playlist, so playback already running is never cut off.
     */
    private void refreshPlaylistAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audioplayer_1610273126_83cf0b30cb));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track index wins over general auto play. Both are cleared whether or not
            // playback started, so a later refresh does not retry.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The saved preference wins. savedRepeatMode returns null only when getPrefs is null, and only
     * then does the playlist, then the service, then OFF decide.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

    /**
     * Same order as currentRepeatMode: saved preference, then the local playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

    /**
     * Missing keys give OFF. Enum valueOf throws IllegalArgumentException if the stored text is
     * not an exact RepeatMode name.
     */
    private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

    /**
     * Missing keys give SEQUENTIAL. A stored text that is not a ShuffleMode name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

    /**
     * Mode preferences live in a named shared file. List position uses getPreferences, a file
     * private to this activity.
     */
    private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev468896.app507958.AudioActivity", MODE_PRIVATE);
	}

    /**
     * Scrolls to the index that saveListPosition stored, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        // Restore the saved position of the list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row and falls back to 0 when none is fully visible, where the
     * layout manager returns -1. The playlist's playback state and current index are stored with
     * it.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
               listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Convenience method to determine if the audio service is playing the current playlist, to know if playback and/or buttons should be affected
     * @return true if the audio service is playing the current playlist. False otherwise
     */
    private boolean isPlayingCurrentPlaylist() {
        // This check gates nearly every playback UI update and service command here, so broadcasts
        // and controls belonging to another playlist do not change this screen.
        return (audioService != null && playlist != null
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A null TelephonyManager counts as having a phone. Only an explicit PHONE_TYPE_NONE answer,
     * as on Wi-Fi-only devices, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Moves the local cursor, then plays only if the adapter yields an item and the service is
     * bound. It pushes the playlist, starts a PLAY intent carrying the index, and forgets the
     * cached title view. When not yet bound, it binds with the same intent and leaves UI updates
     * to onServiceConnected.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(false);
            Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the layout has no title view, so later comparisons against
     * the no-track text still work.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * for any other value.
     */
    private String soundTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
           default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * A white default colour leaves the controls' background unchanged. The active colour always
     * passes to applyThemeColors.
     */
    @Override
    protected void applyColors(int defaultColor, int activeColor) {
        if (defaultColor != Color.WHITE) {
            backgroundColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(activeColor);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audioplayer_1610273126_83cf0b30cb_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
	}	

    /**
     * Brings AudioCacheService entries for every playlist track in line with the files on disk and
     * with what the player is doing, off the main thread. cacheConnection sets activity before
     * execute, and the Boolean result tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		
		Audioplayer_1610273126_83cf0b30cb activity;

		/**
		 * Reads the activity's fields from a background thread and returns a Boolean changed flag.
		 * Nothing happens without a playlist and a bound cache service.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			Boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the loop applies only on
                // the next sync.
                boolean useFile = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					// When the service plays another playlist, an empty item stands in, so isSame
					// is false for every row and no row gets live state.
					boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
	                AudioItem serviceItem = (ourPlaylist
	                        ? audioService.getCurrentItem()
	                        : AudioItem.empty());
					int count = playlist.size();
					CacheItem cacheItem;
					AudioItem item;
	                boolean isSame;
	                String uri;
	                CacheItem.CacheState state;
					// Checks cancellation on each pass, so cancel(true) from onStop ends the walk
					// within one item.
					for (int pos=0; pos < count && !isCancelled(); pos++) {
						item = playlist.getItem(pos);
						if (item != null) {
	                        uri = item.uri;
	                        isSame = item.isSameAs(serviceItem);
							// Set permanent elements
							if (activity.audioCacheService.contains(uri)) {
								cacheItem = activity.audioCacheService.getItem(uri);
	                            // An entry marked available loses that mark when caching is
	                            // disabled or its file has gone.
	                            if (cacheItem.available) {
	                                // Check if downloaded file still there
	                                if (!(useFile && activity.isCachedFileAvailable(cacheItem.fileName))) {
	                                    // Remove the downloaded file type info
	                                    activity.audioCacheService.setAvailable(uri, false);
	                                    changed = true;
	                                }
	                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                // Check if downloaded file still there
	                                if (useFile && activity.isCachedFileAvailable(cacheItem.fileName)) {
	                                    // Use the file
	                                    activity.audioCacheService.setAvailable(uri, true);
	                                } else {
	                                    // Reset to none
	                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
	                                }
	                                // A DOWNLOADED entry that was not marked available becomes
	                                // available when its file exists and caching is enabled, and
	                                // is reset to NONE otherwise.
	                                changed = true;
	                            }
	                            // Restart queued downloads, or stop items that are no longer playing
	                            state = cacheItem.state;
	                            // With auto download on, queued entries are sent to the downloader
	                            // again, except items that cannot be downloaded or are live
	                            // streams.
	                            if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
	                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
	                                    activity.audioCacheService.download(item.uri, false);
	                                }
	                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
	                                    && (!ourPlaylist || !isSame)) {
	                                // Set the state to stopped
	                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
	                                // A PLAYING or STREAMING mark on any track the service is not
	                                // playing is stale and becomes STOPPED.
	                                changed = true;
	                            }
							}

							// For the service's current track the state comes live from the
							// service: STREAMING or PLAYING while playing, PAUSED when paused. A
							// stopped service leaves newState null and the entry unchanged.
							if (ourPlaylist && isSame) {
								// This is the current item, so get the most up-to-date state from the audio service
	                            CacheItem.CacheState newState = null;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
	                                    newState = CacheItem.CacheState.STREAMING;
									} else {
	                                    newState = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
	                                newState = CacheItem.CacheState.PAUSED;
								}
	                            if (newState != null) {
	                                activity.audioCacheService.setStatus(uri, newState);
	                                changed = true;
	                            }
							}
						}
					}
				} else {
					// Without a bound player only file availability is checked, and no playback
					// states change.
					int count = playlist.size();
					for (int pos=0; pos < count && !isCancelled(); pos++) {
						AudioItem item = playlist.getItem(pos);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.available) {
									if (useFile && activity.isCachedFileAvailable(cacheItem.fileName)) {
										// continue skips the changed flag, because an available
										// entry whose file still exists needs no update.
										continue;
									}
									activity.audioCacheService.setAvailable(uri, false);
								} else {
									// Entries that are neither available nor DOWNLOADED have no
									// file to check.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useFile && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setAvailable(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after setAvailable or setStatus ran, so the list
								// redraws.
								changed = true;
							}
						}
					}
				}
			}
			// Returns false when no playlist or cache service existed or no entry changed.
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the main thread. The list redraws only when the task was not cancelled and
		 * something changed.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (activity != null) {
					if (activity.trackList != null) {
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

    /**
     * After the base refresh the banner is reloaded into the content ad layout.
     */
    @Override
    public void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Has no body and does not call super, so no base-class behaviour runs when the user leaves
     * the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * resultCode is ignored; canWriteSettings is checked again instead. If allowed, the stored
     * request continues to the storage permission step, and if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
                // There's actually no way to check if things worked
                if (canWriteSettings()) {
                    // Both parts of the stored request must be set. After a recreation both are
                    // back at -1, and nothing is retried.
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends each control as an intent to the bound service. Prev and next work on the service only
     * when it plays this playlist; otherwise they just move the local cursor and redraw the list.
     * Shuffle toggles, and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this playlist before the PLAY intent, so the index
                    // refers to the right list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent serviceIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    // Resumes from the playlist's current index, or from 0 when there is no
                    // playlist.
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    eventPrefix();
                    getString(R.string.Audioplayer_1610273126_83cf0b30cb_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev moves the local selection without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle turns it off.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast that
                // names the new mode.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }

        }
    }

    /**
     * The menu item id holds the row position and the group id holds the action. Groups 1 to 3 and
     * 5 above Menu.FIRST match the entries onCreateItemContextMenu adds; groups 11 to 19 handle
     * download, play, pause, stop, rewind and cache-delete actions.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// An id of -1 carries no row, so the base class handles it.
		if (position != -1) {
			int menuGroup = item.getGroupId();
			switch (menuGroup) {
				case Menu.FIRST:
					// The write-settings check comes first. If granted, the storage permission
					// check follows; if not, the system settings round trip runs and ends in
					// onActivityResult.
					if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                        }
					}
					break;
				case Menu.FIRST + 1:
					if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                        }
					}
					break;
				case Menu.FIRST + 2:
					if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
                        }
					}
					break;
				case Menu.FIRST + 3:
					if (shareMenuEnabled) {
						Intent intent = null;
                        // The default error message is used when there is no playlist. A missing
                        // item switches it to the could-not-get-item message.
                        int source = R.string.error_no_playlist;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // An empty share text falls back to the app's name inside the
                                // listening_to format.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								source = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, source, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, source, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}					
					break;
				case Menu.FIRST + 5:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Only records the item and shows the progress dialog. The metadata
							// task itself starts in onPrepareDialog for that dialog.
							pendingItem = audioItem;
	                        showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}		
					break;
				// Downloads the track and wraps a PLAY intent in a PendingIntent that the cache
				// service fires after the download. The intent carries index, player type,
				// playlist id, manager prefix, title and a pending playlist load intent.
				case 11:
					// Download the track and play it once the download completes
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). Intents that differ only in extras would
							// otherwise match an earlier PendingIntent.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_MANAGER_PREFIX",
									Audioplayer_1610273126_83cf0b30cb_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TITLE", title);
							}
							Intent loadIntent = Audioplayer_1610273126_83cf0b30cb_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							// Flags of 0 keep the extras of any existing PendingIntent with this
							// request code. A fresh code therefore carries this request's extras.
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// A bound cache service is called directly. Otherwise an explicit
								// DOWNLOAD intent carries the uri, the autoplay flag and the
								// PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								} else {
									// Try to start service with an intent
									Intent serviceIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(serviceIntent);
								}
								eventPrefix();
								getString(R.string.Audioplayer_1610273126_83cf0b30cb_activity_title);
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Plain download with autoplay off. It goes through the bound service if there is
				// one, otherwise through a start intent.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService == null) {
                                // Try to start service with an intent
                                Intent serviceIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // Set the file to download
                                serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", audioItem.uri);
                                // Set autoplay to false
                                serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
                                startService(serviceIntent);
							} else {
                                // Enqueue the download
								audioCacheService.download(audioItem.uri, false);
                            }
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the choice does nothing.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups play the chosen row with the same steps as a tap on the row.
				case 14:
				case 15:
					playTrack(position);
					eventPrefix();
					getString(R.string.Audioplayer_1610273126_83cf0b30cb_activity_title);
					break;
				// Pause acts only if the row is the service's current track in this same playlist.
				// Other rows are ignored.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						if (isCurrent) {
	       					audioService.playerType = 0;
	    					audioService.setActive(false);
							Intent serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					break;
				// Stop has the same guard as pause and acts only on the service's current track of
				// this playlist.
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						if (isCurrent) {
	       					audioService.playerType = 0;
	    					audioService.setActive(false);
							Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}					
					break;
				// Rewind on the current track seeks the service to 0 and zeroes stored cache
				// progress. On any other row only the cache progress is zeroed, and only with a
				// bound cache service. The list redraws in both cases.
				case 18:
                    RecyclerView.Adapter adapter;
					if (audioService != null && playlist != null) {
						boolean isCurrent = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
						if (isCurrent) {
	       					audioService.playerType = 0;
	    					audioService.setActive(false);
	    					audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
					}					
					break;
				// Deletes the cached copy through the bound service, or through a DELETE start
				// intent when the service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService == null) {
	                            Intent serviceIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                            serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", audioItem.uri);
	                            startService(serviceIntent);
							} else {
								// Delete through the cache service
								audioCacheService.deleteCache(audioItem.uri);
	                        }
						}
					}					
					break;
                // Unknown groups go to the base class. Every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Wires the controls and list, restores saved state, and then gets a playlist. It either
	 * builds one straight from resource arrays or asks the manager to load or expand one, unless
	 * the manager is already busy. Service binding waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audioplayer_1610273126_83cf0b30cb_activity_title);
		
		// Embed the controls view if present
	     ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	 	 // The inflated controls root gets no id (-1 is View.NO_ID). The stub is hidden if
	 	 // inflation returns null.
	 	 if (stub != null) {
            // Inflate the layout
            stub.setLayoutResource(R.layout.music_controls);
	 		stub.setInflatedId(-1);
	 		View view = stub.inflate();
            if (view == null) {
	 			stub.setVisibility(View.GONE);
	 		}
	 	}
	     
 		// Play and pause are looked up and cached here, and updatePlayPauseButtons toggles their
 		// visibility later.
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
        ImageButton img = (ImageButton) findViewById(R.id.prev);
        if (img != null) {
            img.setOnClickListener(this);
        }
        img = (ImageButton) findViewById(R.id.next);
        if (img != null) {
            img.setOnClickListener(this);
        }
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        iv = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setOnClickListener(this);
        }
        // The layout must contain the recycler. Fixed size lets RecyclerView skip relayout when
        // items change.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (themeId == -1) {
      	  themeId = AppUtils.getActivityIndex(this);
        }
        boolean trackInfoPending;
        // A saved pendingItem means a metadata fetch was under way, so info counts as pending even
        // if the dialog flag was false.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
           	  trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // Shows the saved status text at once, before the service connects and may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        // Get current track index from intent
        Intent intent = getIntent();

        if (intent != null) {
        	// AutoPlayTrack selects a row to play once the service and playlist are ready, and -1
        	// means none.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The manager is idle. An expandable playlist is loaded from the stored file; otherwise
        // the playlist is built directly from the four resource arrays and shown at once.
        if (!Audioplayer_1610273126_83cf0b30cb_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audioplayer_1610273126_83cf0b30cb_track_types,
                            R.array.Audioplayer_1610273126_83cf0b30cb_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored playlist is accepted if it is younger than 24 hours (86,400,000 ms). 0
                // is passed while a track info dialog is showing or pending.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1610273126_83cf0b30cb/playlist_3";
                builder = builder.addTracks(this,
                		R.array.Audioplayer_1610273126_83cf0b30cb_track_files,
                		R.array.Audioplayer_1610273126_83cf0b30cb_track_titles, 			        			
                		R.array.Audioplayer_1610273126_83cf0b30cb_track_descriptions, 			        			
                		R.array.Audioplayer_1610273126_83cf0b30cb_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
        	// Manager in progress
        	if (savedInstanceState == null) {
        		// This is a new activity (create by intent).
	            playlistExpandable = Playlist.isExpandable(this,
	                           R.array.Audioplayer_1610273126_83cf0b30cb_track_types,
	                           R.array.Audioplayer_1610273126_83cf0b30cb_track_files);
                // The manager is already busy. Only a brand-new activity decides whether the
                // refresh action is needed, and a recreated one keeps its restored flag.
                needRefreshAction = playlistExpandable;
        	}
            // An expansion already running shows the busy indicator, deferred until the menu
            // exists if needed.
            if (Audioplayer_1610273126_83cf0b30cb_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Now set the ad
		AdManager.loadBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // Passing white makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(Color.WHITE);
	}

    /**
     * The info dialog keeps its content view in trackInfoView, and OK and cancel both clear
     * showingTrackInfo so it does not return after recreation. The progress dialog's cancel stops
     * the metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Removing the dialog after cancelling makes the next showDialog build it again,
                // so onPrepareDialog starts a fresh task.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Shows share as an always-visible action. The refresh item is kept only when
     * needRefreshAction is set, and a deferred busy request is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The stored item lets expandRefreshAction and collapseRefreshAction work outside menu
            // callbacks.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.createOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any metadata task, drops the service reference and stops the blinker before the base
	 * class tears down, so no tick touches a view after destruction.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

	/**
	 * Shuffle entries set handled to false after applying the mode, so the base class also sees
	 * them. Repeat entries do the same only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = true;
		switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
			// Only shows the no-current-track toast and does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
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
            // Saves the scroll position first, so restoreListPosition can return to it after the
            // expanded playlist replaces the adapter's data.
            case R.id.refresh:
                saveListPosition();
                requestPlaylistExpand();
                eventPrefix();
                getString(R.string.Audioplayer_1610273126_83cf0b30cb_activity_title);
                break;
			// Prefers the service's prepared track: its title, unless it is the no-track
			// placeholder, plus a shareable url. Without a prepared track it uses the local
			// current item; with neither, the app name.
			case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
		default:
			handled = false;
			break;
		}
		// Handled items stop here, and all others go to the base class.
		if (handled) return true;
		return super.onOptionsItemSelected(item);
	}

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section shows only if its text is non-empty and the title falls
     * back to a no-title string. For the progress dialog, it picks and starts the metadata task
     * that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Prepare the dialog for track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll happens after the description has been laid
                                // out. Scrolling earlier would be limited by an unmeasured height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // A null pending item means no fetch is wanted, for example after a restore with
                // nothing pending, so the progress dialog is dismissed below.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried for stream metadata only when isNewErrorHtml
                    // accepts the uri. Otherwise the dialog opens with empty metadata.
                    if (item.trackType.isLiveStream()) {
                        boolean isPlaying = isNewErrorHtml(item.uri);
                        if (isPlaying) {
                            pendingItem = item;
                            InfoTask.Callback infoCallback = new Audioplayer_1610273126_83cf0b30cb_ShowTrackInfoCallback(Audioplayer_1610273126_83cf0b30cb.this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoTask.Callback infoCallback = new InfoTask.Callback() {

                            @Override
                            public void onInfoReady(StreamMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };
                        // Assets are opened through AssetManager. Other tracks go to FileInfoTask
                        // by uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when set: folder "audio" and uri
                                // "a.mp3" give "audio/a.mp3".
                                if (dir != null && !"".equals(dir)) {
                                    path = dir + "/" +  path;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task and pending item are
                                // cleared, the progress dialog is removed on the main thread, and
                                // an alert names the asset.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            new android.support.v7.app.AlertDialog.Builder(Audioplayer_1610273126_83cf0b30cb.this).
                                                    setTitle(item.title).
                                                    setCancelable(true).
                                                    setMessage(getString(R.string.metadata_could_not_retrieve_asset, item.uri)).
                                                    setPositiveButton(getString(R.string.ok), null).
                                                    show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(infoCallback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Removal is posted rather than done here, so it runs after the current dialog
                    // preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default: // Unknown dialog type
                break;
        }
    }

	/**
	 * Checks the submenu entry that matches the current modes. Any repeat mode other than
	 * ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = currentShuffleMode();
				item = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}

    /**
     * The request code is the sound request code, so a granted first result sets that sound type
     * for the stored row. Codes outside 1 to 3 go to the base class. The pending pair is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean handled = true;
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // We're done
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Only an expandable playlist is refreshed. An EXPANDED status triggers a new expansion, and a
	 * SAVED status reloads the file if it is younger than 86,400,000 ms (24 hours).
	 */
	@Override
	protected void onRestart() {
		//  The activity is about to become visible (after being stopped).
		//  Start the playlist expand service here if needed to create or update the local playlist.
		super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1610273126_83cf0b30cb_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000); // Reload the saved playlist if it is recent enough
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
     * Marks that the instance is being retained for a configuration change. onPause clears the
     * flag again.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * The scroll offset is read from the live view only while the info dialog is showing.
     * Otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
    	//  Called to retrieve per-instance state from an activity before being killed
    	//  so that the state can be restored in onCreate(Bundle) or
    	//  onRestoreInstanceState(Bundle) (the Bundle populated by this method
    	//  will be passed to both).
        super.onSaveInstanceState(outState);
        // The pending item is written only when non-null. Its presence on restore is what marks a
        // fetch as pending.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View view = trackInfoView.findViewById(R.id.scrollview);
        	if (view != null) {
        		trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        	}
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

	/**
	 * Binds the audio service with a START intent unless a binding exists or is pending, binds the
	 * cache service, and registers three local receivers. It then resets the playback UI, which
	 * shows no track until onServiceConnected updates it.
	 */
	@Override
	public void onStart() {
		// The activity is becoming visible to the user.
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before the call, so a repeated onStart before connection does not
        // bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }
        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so each registration pairs with one unregistration.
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
 
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev468896.app507958.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It releases both services and all three receivers, and drops cached views so
     * the next start finds them again.
     */
    @Override
    public void onStop() {
        // Start the playlist save service here if needed to save the local playlist.
        // The activity is no longer visible to the user.
       super.onStop();
        if (playlistExpandable && !Audioplayer_1610273126_83cf0b30cb_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still pending is also unbound, because bindService has already been called.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // onStart's updatePlaybackUi finds these views again, and both are nulled here.
        trackTitleView = null;
        seekBar = null;
        // Any busy indicator is collapsed, because no broadcast can reach this activity once its
        // receivers are gone.
        collapseRefreshAction();
    }

    /**
     * Gets the service through the binder's reference and refreshes the UI. It starts the blinker
     * if this playlist is paused, then brings the two playlists together and runs any pending auto
     * play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When both playlists have the same content, the activity adopts the service's
                // instance so both refer to one object. A service with no tracks receives the
                // local playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false); // On initial startup, do not advance
                }
                // Auto play runs here when the service connects after the playlist was ready.
                // refreshPlaylistAdapter covers the opposite order.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false; // Auto play not needed if explicit track position requested
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The cache service merges the older shared cache file into its store, deletes it, and
     * switches to this activity's own cache file. A sync task then starts on the result.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.switchTo("Audioplayer_1610273126_83cf0b30cb_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1610273126_83cf0b30cb.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
		}
    }

    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored while the service
     * plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Status not updated from services when playing other requests
                return;
            } else if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
                intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);

                // The state extra must hold an exact PlaybackState name; valueOf throws for null
                // or any other text.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                // Paused starts blinking. Playing restarts progress updates and stops blinking.
                // Stopped zeroes position and time. Preparing shows the pause button at once and
                // resets the bar.
                switch (playbackState) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        // A stop blanks the title, but leaves the no-track placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Need to notify data changed
                adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. New text that arrives while stopped
                // is blanked, unless the placeholder is showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title. A missing message leaves the title as
                // it was.
                String s = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to report once the sound has been set
            } else if ("com.mivorio.dev468896.app507958.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Applies manager results. A load or expansion replaces the playlist, keeps the current modes,
     * syncs the service and refreshes the list. A failed load falls back to expansion, and an
     * expansion error collapses the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the playlist is replaced: true when the service has no playlist
                // or its playlist matches the old local one.
                boolean samePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // The modes are captured before the replacement, so the loaded playlist inherits
                // the current preferences instead of its stored ones.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1610273126_83cf0b30cb_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService();
                    // If the playlist is currently displayed, refresh it now
                    refreshPlaylistAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // Save the playlist file
                    savePlaylistFile();
                    // The service gets the new playlist only if it had none or was playing the old
                    // local one. A service busy with another playlist keeps it.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Always update playback UI because it may be stopped and need to stop blinking
                    updatePlaybackUi();
                    // Blinking starts again if this playlist is paused, because updatePlaybackUi
                    // above may have stopped it.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist was loaded, the manager builds one from the resource
                // arrays instead.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Create new local playlist, etc.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1610273126_83cf0b30cb_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService();
                    // If the playlist is currently displayed, refresh it now
                    refreshPlaylistAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Collapsed even when the manager returned no playlist, so the busy indicator does
                // not stay up.
                collapseRefreshAction();
            } else if ("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev468896.app507958.Audioplayer_1610273126_83cf0b30cb.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check the status code found in the intent
                String statusCode = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status extra must be an exact PlaylistStatus name. Only ERROR_EXPANDING
                    // leads to an action here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
