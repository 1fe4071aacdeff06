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

import com.mivorio.dev468896.app507958.AudioService.PlaybackState;
import com.mivorio.dev468896.app507958.CacheItem.CacheState;
import com.mivorio.dev468896.app507958.Playlist.AdvanceMode;
import com.mivorio.dev468896.app507958.Playlist.ExpandMode;
import com.mivorio.dev468896.app507958.Playlist.RepeatMode;
import com.mivorio.dev468896.app507958.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener of the control buttons wired in onCreate and is passed as the
 * item-click and context-menu listener to the PlaylistAdapter built in setupPlaylistAdapter. Most
 * fields below are main-thread state shared by the lifecycle callbacks, the two ServiceConnections
 * and the broadcast receivers.
 */
public class Audio76243 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener, PlaylistAdapter2.AdapterContextListener, PlaylistAdapter2.ContextMenuListener {
    private static boolean initialFlag = true;

    /**
     * Static, so one helper serves every instance; shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
    /**
     * Gates both the alarm entry added in onCreateItemContextMenu and the group 3 action in
     * onContextItemSelected; ringtoneEnabled and notificationEnabled below do the same for groups
     * 1 and 2.
     */
    private boolean alarmEnabled = true;
    /**
     * A new task is created each time the cache service connects, and the field is cancelled and
     * cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Background pass that brings each playlist row's cache entry in line with the files on disk
     * and with what the audio service is playing. It is a raw AsyncTask whose result is a Boolean
     * telling whether any entry changed. The activity field must be set before execute, as
     * cacheConnection does, because the task reads everything through it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Outer activity reference; playlist and audioService are read once at the start of
         * doInBackground, while cacheService is read through it at every use.
         */
        Audio76243 activity;

        /**
         * Runs on a worker thread. someStatusChanged only ever goes from false to true, so the
         * result is true if at least one setAvailable or setStatus call was made during the pass.
         * When either the playlist or the cache service is still null nothing is examined and the
         * result is false.
         */
        @Override
        protected final Object doInBackground(Object[] par1ArrayOfObject) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean someStatusChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so toggling them while the task runs takes
                // effect on the next pass only.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                int listSize;
                CacheState state;
                boolean isCurrentTrack;
                int i;

                // With a bound audio service the pass also demotes stale playing or streaming
                // marks and stamps the live state of the current track; without one only file
                // availability is checked.
                if (audioService != null) {
                    // isCurrentPlaylist compares by isSameAs rather than by reference. When the
                    // service holds another playlist the empty item is used as the current track;
                    // every later use of isCurrentTrack is combined with isCurrentPlaylist, so its
                    // value then has no effect.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem
                            .empty();

                    listSize = playlist.size();

                    // isCancelled is checked before each row, so the cancel(true) in onStop ends
                    // the pass at the next row rather than after the whole list.
                    for (i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        // Null rows are skipped and do not count as a change.
                        if (audioItem != null) {
                            String url;
                            // The item's uri is the key for every cache service call below.
                            url = audioItem.uri;

                            isCurrentTrack = audioItem.isSameAs(currentTrack);

                            // Adjust item's cache status.
                            if (activity.cacheService.contains(url)) {
                                boolean isAvailable;
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // See if its state needs to be changed.
                                if (cacheItem.available) {
                                    // An entry already marked available is checked against the
                                    // disk again; if caching was switched off or the file is gone,
                                    // it is marked unavailable. Example: with caching disabled,
                                    // cachingEnabled is false, so isAvailable is false and
                                    // setAvailable(url, false) runs even though the file may still
                                    // exist.
                                    isAvailable = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!isAvailable) {
                                        activity.cacheService.setAvailable(url, false);
                                        someStatusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    isAvailable = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (isAvailable) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    someStatusChanged = true;
                                }

                                state = cacheItem.state;

                                // Queued rows are handed to the download queue only when auto
                                // download is on and the item is downloadable and not a live
                                // stream. Because of the else-if, a QUEUED row never reaches the
                                // playing and streaming rule below.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        // Queue for auto download.
                                        activity.cacheService.download(audioItem.uri, false);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // Stop the cache state when another playlist or another track is playing.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // service's current track in the service's current
                                        // playlist is demoted to STOPPED. Example: once the
                                        // service holds another playlist, isCurrentPlaylist is
                                        // false, so every such row here is stopped whatever
                                        // isCurrentTrack says.
                                        activity.cacheService.setStatus(url, CacheState.STOPPED);
                                        someStatusChanged = true;
                                    }
                                }
                            }

                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Update status for current track.
                                if (audioService.isPlaying()) {
                                    // The current track gets STREAMING or PLAYING depending on the
                                    // service, PAUSED when paused, and nothing otherwise. These
                                    // calls run on every pass whether or not the state already
                                    // matches, so the result is true whenever the current track is
                                    // playing or paused.
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheState.STREAMING);
                                        someStatusChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);
                                        someStatusChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
                                    someStatusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service the pass repeats only the availability checks
                    // above; PLAYING, STREAMING and QUEUED rows are left untouched and no auto
                    // download is queued.
                    listSize = playlist.size();

                    for (i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isAvailable;

                            // Adjust item's cache status.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // See if its state needs to be changed.
                                if (cacheItem.available) {
                                    isAvailable = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!isAvailable) {
                                        activity.cacheService.setAvailable(url, false);
                                        someStatusChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    isAvailable = cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (isAvailable) {
                                        activity.cacheService.setAvailable(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                    someStatusChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask hands the result to onPostExecute as Object.
            return Boolean.valueOf(someStatusChanged);
        }

        /**
         * AsyncTask calls this on the main thread instead of onPostExecute once the task was
         * cancelled, so a cancelled pass does not refresh the list.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The whole list is redrawn because the changed rows are not
         * tracked individually; when nothing changed, or the view is gone, the list is left alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean somethingChanged = (Boolean) result;

            if (!isCancelled() && somethingChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the service is bound to this activity and holds a playlist that isSameAs this
     * activity's playlist. Seeking, the prev and next buttons, the pause button and every
     * AudioServiceReceiver update depend on it, so broadcasts about another playlist leave these
     * controls untouched.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * setTrackAs refuses to run unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cached view lookups; seekBar is cleared in onStop and fetched again by updatePlaybackUi,
     * while the play and pause buttons stay cached for the activity's lifetime.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds the last background other than -1 passed to applyColors.
     */
    private int controlsBackgroundColor;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * cacheServiceBound turns true only in onServiceConnected, while cacheBindRequested turns true
     * as soon as bindService is called; onStop unbinds when either is set, so a pending bind is
     * released too.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none. It
     * is consumed once, either by onServiceConnected or by setupPlaylistAdapter, whichever first
     * finds both the playlist and the audio service present.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstPending;
    /**
     * True while the track info dialog should be visible; saved in the bundle, and when restored
     * it makes onCreate load the saved playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and carried
     * across recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Non-null only after onCreateOptionsMenu found the item, and only while needRefreshAction
     * holds.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decided by Playlist.isExpandable over the track type and file arrays; when true, the
     * playlist is loaded, saved and expanded through the playlist manager service instead of being
     * built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queuing another toast.
     */
    private Toast toast = null;
    private CacheList infoLoader;
    private TextView trackTitleView;
    /**
     * Remembers a refresh request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved in the bundle so an expansion still running after recreation shows its
     * progress again.
     */
    private boolean startProgressWhenReady;
    /**
     * Tints for enabled and disabled icons. applyThemeColors replaces both from onCreate; the
     * initial value survives in activeColor only when it receives -1 and finds no toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Expanding the refresh item's action view shows the progress indicator. Before the menu
     * exists the request is only recorded, and onCreateOptionsMenu calls this method again when
     * needRefreshAction is set.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists yet, so a menu created later does not
     * start a progress indicator for work that has already finished.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Same pair of flags as for the cache service: serviceBound is set in onServiceConnected and
     * cleared on disconnect or in onStop, bindRequested is set whenever bindService is called from
     * onStart or playTrack.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Taken from the binder's serviceReference. onServiceDisconnected clears only serviceBound, so
     * this reference stays set until onDestroy.
     */
    private AudioService audioService;
    /**
     * The list shown by the adapter. It is built from resources, replaced by the playlist
     * manager's result, or replaced by the service's own instance when onServiceConnected finds
     * they are the same playlist.
     */
    private Playlist playlist;
    /**
     * Feature switches; each gates both its context menu entry and the matching action handler,
     * and shareMenuEnabled decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView totalTimeView;
    /**
     * Set-as request carried across permission dialogs and the system settings screen; -1 means
     * none. Types 1, 2 and 3 stand for ringtone, notification and alarm sound, the same numbers as
     * the context menu groups and the permission request codes.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    private int lastRotation = -1;

    /**
     * On connect it refreshes the controls, resumes blinking if paused, reconciles the two
     * playlists, plays any pending auto-play track and redraws the mode icons. updatePlaybackUi
     * runs before the reconciliation, so at that moment isPlaylistActive reflects the service's
     * playlist as it was found.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service rather than the service itself; if
            // get() yields null, every use below skips work because each checks audioService
            // first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, simply takes this one, so later
                // play commands refer to the rows shown here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setActive(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // This path plays the pending track without checking whether the service is
                // already playing, unlike setupPlaylistAdapter. Both pending requests are cleared
                // once one of them is acted on; with no playlist yet they wait for
                // setupPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // getShuffleMode and getRepeatMode prefer the stored preferences over the service's
            // values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Next visibility to apply in blinkerAction; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * On connect it calls mergeAndDelete with the shared cache file name, then switchTo with this
     * activity's own file, and only afterwards starts a new reconciliation task, so the task
     * starts after both calls have returned.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.switchTo("Audio76243_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio76243.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // infoLoader is dropped with the connection; cacheServiceBound false lets the next
            // onStart bind again.
            infoLoader = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible; BlinkTimer decides when
     * runs happen, and resetBlinker stops it and forces the label visible.
     */
    private Runnable blinkerAction = new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    };
    /**
     * Started by startBlinking when playback is paused, stopped by resetBlinker on play, stop or
     * inactive state, and in onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(blinkerAction);

    /**
     * Last text passed to setTrackTitle, kept even when the view was missing; comparing it with
     * the no_track string tells whether a real title is shown, and it is saved in the bundle.
     */
    private String statusText;

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop ends by itself once the service stops playing, because the next run is
            // posted only while isPlaying, and it does nothing once onStop has cleared seekBar. A
            // position of -1 sets progress -1, which the bar clamps to its minimum, while the
            // label reads 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Text of the track info dialog. Filled by fillTrackInfo or by the tag callback in
     * onPrepareDialog, displayed by onPrepareDialog for dialog 2, and saved and restored through
     * the bundle so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, read from the live view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null while the progress dialog 3 is pending. It is
     * saved in the bundle so a recreated activity knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch, cancelled by the progress dialog's cancel listener and in onDestroy, and
     * cleared when a result arrives.
     */
    InfoTask trackInfoTask;
    /**
     * Stream URL compared by hasNewHtml; it is restored from and saved to the bundle under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Created during construction on the main thread, so posted runnables run on the main looper
     * whatever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Set once from AppUtils.getActivityIndex in onCreate and passed to AppUtils.getAppName for
     * share text fallbacks.
     */
    int defaultTheme = -1;

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on every call because onStop clears it, and nothing happens when the
     * layout has none. An active playlist gets live values and a seek listener; otherwise every
     * control is reset to the no-track state and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                // Until the service is prepared, duration and position are not read and the bar
                // stays at 0, though it is already enabled.
                if (audioService.isPrepared()) {
                    int position;

                    seekBar.setMax(audioService.getDuration());

                    // Restore track title if not being set by a broadcast from the service.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    position = audioService.getPosition();
                    String timeText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        // -1 means the service has no position yet; it is shown as progress 0 and
                        // 0:00.
                        position = 0;
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    // Max and total time come from getDuration and progress from getPosition, so
                    // the bar and labels share one unit; a duration of -1 is shown as 0:00.
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    // Starts the once-a-second updater only while playing; a paused or stopped
                    // track shows a static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on every call. Only changes made by the user are
                // acted on; the service seeks only while this playlist is still active, but the
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean userInput) {
                        if (userInput && audioService != null) {
                            if (isPlaylistActive()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stops the pause blinking so the zero time stays visible.
                resetBlinker();

                // Redraws the list so rows are drawn again against the service's current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist travels to the manager service through the static setCurrentPlaylist, set
     * before startService so it is in place when the request is handled. The file name matches the
     * one used by loadPlaylist and expandPlaylist, so all three work on one saved file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.action.SAVE", null, this,
                Audio76243_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Audio76243_playlist.json");
        Audio76243_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces the time label visible after stopping, because the blinker may have left it
     * invisible.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share line for an item: title, then album, artist and year in parentheses joined
     * by commas, then a shareable URL, all placed in the listening_to string. Example: title
     * "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; with a shareable URL "u"
     * it becomes "Song (A, 1999) u". Without a title the uri alone is used, and a null item passes
     * an empty label to the format.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    label = item.title + " (";

                    if (hasAlbum) {
                        label = label + album;

                        if (hasArtist) {
                            label = label + ", " + artist;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            label = label + artist;

                            if (hasYear) {
                                label = label + ", " + year;
                            }
                        } else if (hasYear) {
                            label = label + year;
                        }
                    }
                    label = label + ")";
                } else {
                    label = item.title;
                }

                if (item.hasShareableUrl()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                label = item.uri;
            }
        }
        label = getString(R.string.listening_to, label);

        return label;
    }

    /**
     * The maximum age travels in milliseconds. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; PlaylistManagerReceiver adopts the loaded playlist or falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.action.LOAD", null, this,
                Audio76243_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Audio76243_playlist.json");
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Prepares dialog text for stream items. With metadata the stream title is appended to the
     * item title after a blank line, and the status block lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. Without metadata only the item title is
     * used. Artist, album and year are cleared in both cases, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String shoutcast;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            String endOfLine = System.getProperty("line.separator");

            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = audioItem.title + endOfLine + endOfLine + metadata.getStreamTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Any nonzero online value counts as online.
            shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + endOfLine;
            shoutcast = shoutcast
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + endOfLine;
            shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + endOfLine;
            shoutcast = shoutcast + getString(R.string.metadata_max_listeners, metadata.maxListeners) + endOfLine;
            shoutcast = shoutcast + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and item first, so an instance state saved afterwards does not restart the
     * fetch. The dialog work is posted to the main-thread handler, where the progress dialog is
     * removed, the fields are filled, the scroll is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode reset
     * the drawable and tint it inactive.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int color;

            switch (mode) {
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, redraws the icon, stores the
     * mode name under PLAYLIST_MODE, which getShuffleMode reads first, and shows the message if
     * one is given. commit writes synchronously, so the stored mode is in place before any
     * following read.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when it is not the same playlist as the local
            // one, which was already shuffled above; with no local playlist the service list is
            // shuffled on its own.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSamePlaylist(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and the other modes the plain repeat drawable;
     * ONE_TRACK and ALL_TRACKS end with the active tint, OFF and unknown modes with the inactive
     * one.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color;

            switch (mode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml; onPrepareDialog uses it to decide whether
     * a stream info fetch is started.
     */
    private boolean hasNewHtml(String badHtmlUrl) {
        return (badHtmlUrl != null && !badHtmlUrl.equals(lastBadHtml));
    }

    /**
     * Sets the mode on the service, the local playlist and the icon, then stores its name under
     * REPEAT_MODE, the key getRepeatMode reads first.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Requires a bound cache service and a non-empty name; the service turns the name into a full
     * path, which is then checked with File.exists. Called from the cache task's worker thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called after the playlist field was already replaced, so isSamePlaylist compares the
        // service's list with the new one. A service list that is neither the same playlist nor
        // isSameAs the new one is left alone. Otherwise the new list takes the service's current
        // index when it still points at the service's current item, or else finds that item by
        // item and then by uri. Example: index -1 with the item found at 7 makes 7 current; found
        // nowhere, isValidIndex rejects -1 and the new list keeps its own index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list shows the same state as the
                // player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist, holds the same playlist, or holds one that
            // isSameAs the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up once and caches it; setCurrentTime below does the same, and neither cache
     * is cleared in onStop.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * A themeColor of -1 asks for the contrast of the toolbar theme's text colour as the active
     * tint; any other value is used as is. The inactive tint comes from getDimmedColor over the
     * theme's text colour and the active tint, or equals the active tint when no toolbar theme is
     * found. Transport buttons, title and times get the active tint, shuffle and repeat the
     * inactive one until updateShuffleIcon and updateRepeatIcon repaint them.
     */
    private void applyThemeColors(int themeColor) {
        int theme;

        if (themeColor == -1) {
            theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getContrastColor(ThemeUtils.getTextColor(this, theme));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getTextColor(this, theme), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Second step of the set-as chain. Without the storage permission the request goes to the
     * system with requestType as request code and continues in onRequestPermissionsResult; when
     * the system advises a rationale, a confirm dialog comes first. With the permission already
     * granted, setTrackAs runs at once and the pending request is cleared.
     */
    private void requestStoragePermissionThenSet(final int requestType, final int trackNumber) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackNumber;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Resume flow in onRequestPermissionsResult().
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored pendingRequestType as request code,
                                        // which still equals requestType unless another request
                                        // started in between.
                                        ActivityCompat.requestPermissions(Audio76243.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Declining clears the pending request, so a later
                                        // permission result does not set a track.
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                // Resume flow in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Perm is already granted.
            switch (requestType) {
                // Types 1 to 3 map to ringtone, notification and alarm; any other type sets
                // nothing but still clears the pending request.
                case 1: {
                    setTrackAs(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAs(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAs(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * First step when the app may not write system settings: after confirmation the system's
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * continues with the storage step if the permission was granted there.
     */
    private void requestWriteSettingsPermission(int requestType, final int trackNumber) {
        pendingRequestType = requestType;
        pendingRequestTrack = trackNumber;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.mivorio.dev468896.app507958"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Checks in order: mounted storage, a loaded playlist, a valid index, a non-live track and,
     * for ringtones, a phone radio; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist's folder and the type; its outcome
     * arrives later as a broadcast to SetRingtoneReceiver.
     */
    private void setTrackAs(int itemId, int setAsType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream, getSetAsLabel(setAsType)),
                                        Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without a telephony radio cannot set a ringtone, but
                        // notification and alarm sounds still go through.
                        if (!hasTelephony() && setAsType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_TYPE",
                                    setAsType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(setAsType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for anything but the three RingtoneManager types; setTrackAs is only called with
     * these three.
     */
    private String getSetAsLabel(int setAsType) {
        int labelId;

        switch (setAsType) {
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
                throw new IllegalArgumentException("Invalid type: " + setAsType);
        }

        return getString(labelId);
    }

    /**
     * Moves the local current index first, then, if the adapter has an item at that position and
     * an audio service is known, gives the whole playlist to the service and starts that index
     * with a play intent. When the connection is not currently bound, the same intent is used to
     * bind and the UI is refreshed later in onServiceConnected; otherwise it is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The adapter must be a PlaylistAdapter; a position it cannot resolve to an item stops
        // here after the index has already moved.
        if ((adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null) != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setActive(false);

                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes updatePlaybackUi restore the title from the
                // service, since its title check passes when trackTitleView is null.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and later
     * comparisons see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing and this playlist is the
     * service's, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPauseButton = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventKey() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Below API level 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE means no
     * radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant now holds and a request is pending, the chain
     * continues with the storage step; if not, the pending request is dropped. super is called for
     * every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermissionThenSet(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and plays its current index, or 0 without a
     * playlist, so pressing play switches the service to this list. Prev and next talk to the
     * service only while this playlist is active; otherwise they move the local cursor and redraw
     * the list. Shuffle toggles between its two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();

            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getString(R.string.Audio76243_activity_title);
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // Only the local cursor moves; nothing plays until the user presses play.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                }
            }
        }
    }

    /**
     * The item id is the row position, since onCreateItemContextMenu adds every entry with the
     * position as id, and the group id picks the action. Handled groups return true even when
     * their guards let nothing happen; unknown groups and an item id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean positionReset = false;
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
            // Groups 1 to 3 use the same number as the set-as request type. When settings are
            // already writable the chain starts at the storage step, otherwise at the
            // write-settings step.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // The share text comes from buildTrackLabel, with the app name in the listening_to
            // string as fallback for an empty label; a missing playlist or item shows an error
            // toast instead of starting the share.
            case 4: {
                if (shareContextEnabled) {
                    Intent intent = null;
                    int errorResId = -1;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String trackText = buildTrackLabel(audioItem);

                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTheme));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }

                    if (errorResId != -1) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: // Play download
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        PendingIntent autoPlayIntent;
                        int requestCode;

                        // Separate request codes from RequestCodes.next keep the play and reload
                        // PendingIntents distinct, since PendingIntents whose intents compare
                        // equal, with extras ignored, and whose request codes match are treated as
                        // the same one.
                        requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;

                        String title = audioItem.title;

                        // The play command names the track, player type, owning playlist, manager
                        // prefix and an optional title; it is wrapped in a PendingIntent and
                        // handed to the cache service together with the download request.
                        Intent autoPlayServiceIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY",
                                null, this, AudioService.class);

                        autoPlayServiceIntent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", itemId);
                        autoPlayServiceIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            autoPlayServiceIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_ID",
                                    currentPlaylist.ownerClassName);
                        }
                        autoPlayServiceIntent.putExtra(
                                "com.mivorio.dev468896.app507958.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio76243_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            autoPlayServiceIntent.putExtra("com.mivorio.dev468896.app507958.extra.TITLE", title);
                        }

                        // A second PendingIntent wraps the manager's load intent for the saved
                        // playlist file and travels inside the play command.
                        Intent intent = Audio76243_PlaylistManager.createLoadIntent(this, "Audio76243_playlist.json");

                        autoPlayServiceIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                        autoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayServiceIntent, 0);

                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise an explicit DOWNLOAD intent with the same uri and
                            // auto-play data starts the service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getString(R.string.Audio76243_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            case 12: // Download
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Live streams and items that cannot be downloaded are ignored without a
                    // message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: // Cancel download
            {
                // Cancelling is done only through the bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: // Play
            {
                playTrack(itemId);
                getEventKey();
                getString(R.string.Audio76243_activity_title);
                break;
            }
            case 16:
            // Pause
            {
                // Pause acts only on the row that is current in this playlist while the service
                // holds it; stop below uses the same rule, and other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());

                    if (isCurrentList) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setActive(false);
                            Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17:
            // Stop
            {
                if (audioService != null && playlist != null) {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());

                    if (isCurrentList) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setActive(false);
                            Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 18:
            // Reset
            {
                // For the row being played the service seeks to 0 and the stored progress is
                // cleared; for any other row only the stored progress is cleared, which needs the
                // cache service. The list is redrawn only when a reset happened.
                if (audioService != null && playlist != null) {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());

                    if (isCurrentList && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        // Allow resetting position of items that aren't being played.
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            // Delete downloaded file
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // The bound cache service deletes directly; otherwise a DELETE intent with
                        // the uri starts it.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires the controls, restores saved state, then picks the playlist source: an expandable
     * playlist is loaded through the manager service, a fixed one is built right here from the
     * resource arrays, and when the manager is already loading its result is left to the receiver
     * registered in onStart. Colours are applied last, once all control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio76243_activity_title);

        ViewStub controlInclude = (ViewStub) findViewById(R.id.music_controls);
        if (controlInclude != null) {
            controlInclude.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout.
            controlInclude.setInflatedId(-1);

            View v = controlInclude.inflate();

            if (v == null) {
                controlInclude.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1) {
            defaultTheme = AppUtils.getActivityIndex(this);
        }

        boolean restoringTrackInfo;

        // A pending trackInfoItem counts as restoring track info even when the dialog itself was
        // not showing, which makes a saved playlist load with a zero maximum age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // While the manager is already loading, no second request is sent from here.
        if (!Audio76243_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio76243_track_types,
                    R.array.Audio76243_track_files);
            if (playlistExpandable) {
                // The refresh action is kept because an expandable list can be rebuilt from the
                // menu.
                needRefreshAction = true;
                // Load the saved playlist, accepting one up to a day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built here; its id and owner class name match what
                // expandPlaylist uses, so lists from both paths carry the same identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio76243/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio76243_track_files,
                        R.array.Audio76243_track_titles, R.array.Audio76243_track_descriptions,
                        R.array.Audio76243_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // On a fresh start the flags are computed as usual; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio76243_track_types,
                        R.array.Audio76243_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Playlist events will come from this activity's PlaylistManagerReceiver.
            if (Audio76243_PlaylistManager.isExpanding(this)) {
                // The manager is still expanding, so the progress indicator is shown until
                // PLAYLIST_EXPANDED or an expansion error arrives.
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog builds one per id and onPrepareDialog fills it on every
     * show, until removeDialog discards it. Id 2 is the info dialog, whose OK and cancel both
     * clear showingTrackInfo; id 3 is an indeterminate progress dialog whose cancel cancels the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel has effect only while a fetch is running; removeDialog makes
                        // the next showDialog(3) build a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is forced into the action bar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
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

        // The refresh item is kept and remembered only when needed, and a start request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running info fetch, drops the audio service reference and stops the blinker
     * before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and starts an expansion; the repeat, stop, share and go-to
     * items report handled, while the shuffle items change the mode and still fall through to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                getEventKey();
                getString(R.string.Audio76243_activity_title);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            }
            // A prepared service supplies the title and, when shareable, the URL of what is
            // playing; otherwise the label of the local current item is used, and an empty text
            // falls back to the app name. The text goes out as a plain-text ACTION_SEND.
            case R.id.share: {
                String trackText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            trackText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    trackText = buildTrackLabel(currentItem);
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * The scroll position and playback state are stored on every pause so restoreScrollPosition
     * can return to the same rows.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each info section is shown only when its text is non-empty and hidden
     * otherwise, the title falling back to track_has_no_title. For dialog 3, the fetch for
     * trackInfoItem starts here: stream metadata for live streams, tags from an asset descriptor
     * or from a file otherwise. Without a pending item the progress dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View artistHeading;
        View artistLine;
        TextView artistText;
        View albumHeading;
        View albumLine;
        TextView albumText;
        View yearHeading;
        View yearLine;
        TextView yearText;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastText;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionText;
        TextView titleText;

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText
                                .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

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

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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
                                // Scrolling is posted so it happens after the dialog has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                break;
            }
            case 3: {
                if (trackInfoItem != null) {
                    final AudioItem audioItem = trackInfoItem;

                    if (audioItem.trackType.isLiveStream()) {
                        // A URL equal to lastBadHtml is not fetched again; the dialog opens at
                        // once with empty metadata, which fillTrackInfo treats as no metadata.
                        if (hasNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            InfoTask.Callback streamListener = new Audio76243_ShowTrackInfoCallback(Audio76243.this, audioItem);

                            StreamInfoTask task = new StreamInfoTask(streamListener);

                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        // Callback for both tag tasks: it drops the task and item, removes the
                        // progress dialog, fills the fields from the tags with the item's title as
                        // fallback, clears the stream status text and opens the info dialog.
                        InfoTask.Callback tagsListener = new InfoTask.Callback() {
                            @Override
                            public void onInfoReady(StreamMetadata tags) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : audioItem.title;
                                trackInfoAlbum = tags.album;
                                trackInfoArtist = tags.artist;
                                trackInfoYear = tags.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(tagsListener);

                            trackInfoTask = assetTask;

                            try {
                                String path = audioItem.uri;
                                String assetFolder = playlist.folder;
                                String fullPath;

                                // Assets are opened relative to the playlist's folder when one is
                                // set; folder "a" and uri "b.mp3" give "a/b.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fullPath = assetFolder + "/" + path;
                                } else {
                                    fullPath = path;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException ex) {
                                // An asset that cannot be opened still gets an info dialog, filled
                                // from the item alone; the work is posted, so it runs after
                                // onPrepareDialog returns.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(audioItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(tagsListener);

                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item the just-prepared progress dialog is removed again,
                    // posted so it runs after this call returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checked;

                checked = (getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(checked);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checked = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        checked = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checked = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(checked);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the set-as types; a granted result sets pendingRequestTrack as that
     * type. The pending request is cleared in every case, including denials and codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Only expandable playlists act here: status EXPANDED starts a new expansion and status SAVED
     * reloads the saved list with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio76243_PlaylistManager.getStatus(this);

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
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is read from the live dialog only
     * while it is showing; otherwise no scroll value is written at all.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers for this visible period, then brings
     * the controls up to date. Both connections complete asynchronously, so updatePlaybackUi here
     * may run before either arrives, and onServiceConnected calls it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so repeated onStart calls
        // without onStop do not register it twice. Local broadcasts are delivered on the main
        // thread, so the receivers can touch views directly.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * releases both services and all receivers, and drops cached views so they are fetched fresh
     * later. The progress indicator is stopped last.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio76243_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is unbound as well, so the next onStart
        // requests it afresh.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // updatePlaybackUi and setTrackTitle look these views up again when they are null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev468896.app507958.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists replace the local one
     * while keeping the current shuffle and repeat modes, are synced with the service and pushed
     * into the adapter; a failed load starts an expansion, and an expansion error stops the
     * progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;

            if ("com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced, so it compares the service's list
                // with the old local one: the service is re-pointed only if it had no playlist or
                // held this same playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }

                // Modes are read before the swap so the new list inherits the modes currently in
                // effect.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio76243_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back at once under the same file name.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // A load that produced no playlist falls back to expanding from the resource arrays.
            if ("com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio76243_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs whether or not an expanded playlist was available, so the indicator stops
                // in both cases.
                stopRefreshing();
                return;
            }

            // Only an ERROR broadcast is examined, and only its ERROR_EXPANDING status has an
            // effect.
            if (!"com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf requires the STATUS extra to hold the exact name of a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, but only for this playlist: while the
     * service holds another list every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action)) {
                PlaybackState state;
                String stateName;

                stateName = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
                intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the name of a PlaybackState constant.
                state = PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing already shows the pause button and a zero time, so the controls
                    // respond before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        resetBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing reloads everything from the service, including duration and the
                        // progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();

                        break;
                    case Paused:
                        // Paused blinks the current time.
                        updatePlayPauseButtons(false);
                        startBlinking();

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
                        resetBlinker();
                        // Stopped blanks a real title but keeps the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action)) {
                // Position jumps from the service move the bar and label without waiting for the
                // updater.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newPlayingText = intent
                        .getStringExtra("com.mivorio.dev468896.app507958.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text while stopped is replaced by a blank
                // only when a real title is already shown. Example: stopped with statusText "Song"
                // and new text "Next" gives "", while stopped with statusText equal to no_track
                // shows "Next".
                if (newPlayingText == null || newPlayingText.length() == 0) {
                    newPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newPlayingText = "";
                    }
                }

                setTrackTitle(newPlayingText);
            } else if (!"com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * getStoredRepeatMode yields a mode whenever preferences exist, defaulting to OFF, so the
     * playlist and service fallbacks apply only when getPlayerPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getStoredRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Same precedence as getRepeatMode: stored value first, SEQUENTIAL when nothing was stored.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getStoredShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        RepeatMode mode = null;

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return mode;
    }

    private ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        ShuffleMode mode = null;

        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Both modes live in this private preferences file; the scroll position uses the activity's
     * own getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev468896.app507958.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A builder with no tracks, this
     * activity's id, modes and owner class goes to the manager through setCurrentPlaylist, the
     * intent names the arrays and the file, and SAVE_AFTER_EXPANDING is set to true. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and the progress indicator runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev468896.app507958.Audio76243.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio76243_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio76243/playlist_1";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio76243_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio76243_track_files);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio76243_track_titles);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio76243_track_descriptions);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio76243_track_types);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Audio76243_playlist.json");
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshing();
    }

    /**
     * Reads the row index from the activity's own preferences, 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index under playerState and currentTrack.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, then
     * restores the scroll position. A pending auto-play track, or the first track, is played only
     * when the service is stopped or paused on another playlist. Example: paused on another list
     * plays the track; playing anything, or paused on this list, skips it. The request is cleared
     * either way.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio76243));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentList = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentList = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventKey();
        getString(R.string.Audio76243_activity_title);
    }

    /**
     * Every entry uses the row position as its item id and the action number as its group, which
     * onContextItemSelected dispatches on. The info entry appears only for an existing item, the
     * ringtone entry also needs a phone radio, and invalid positions get no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isSubActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return ("Audio");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio76243_activity_title);
    }

    /**
     * Delegates to the shared helper with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A background of -1 keeps the controls background unchanged; the foreground goes to
     * applyThemeColors, where -1 means derive it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
