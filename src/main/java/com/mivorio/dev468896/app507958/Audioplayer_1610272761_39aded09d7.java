/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView and sends play, pause, stop,
 * skip and seek requests to AudioService as intents, reading position and state back from the
 * bound service and from local broadcasts. onStart binds AudioService and AudioCacheService and
 * registers three receivers; onStop saves an expandable playlist and undoes all of that.
 * Expandable playlists come asynchronously from the playlist manager service through its static
 * shared playlist plus a broadcast, while others are built from resource arrays. Shuffle and
 * repeat modes persist in preferences, and context-menu actions set sounds, share, manage cache
 * downloads or show track info.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audioplayer_1610272761_39aded09d7 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener, PlaylistAdapter2.AdapterContextListener, PlaylistAdapter2.ContextMenuListener
{
  private static boolean initialized = true;
  /**
   * One helper shared by every instance; shouldShowAds asks it with the key "none".
   */
  private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The playlist this screen shows. It can be swapped for the service's own instance when the
   * service connects, or for the manager's shared playlist when a load or expand broadcast
   * arrives; it stays null until onCreate or one of those sets it.
   */
  private Playlist playlist;
  /**
   * True when the track resources need the playlist manager to load or expand them. It decides
   * between loading and building in onCreate, gates the reload in onRestart and the save in
   * onStop.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 is played once both a playlist and a bound service exist; refreshList and
   * the audio connection read it and clear it.
   */
  private boolean autoPlayPending;

  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private Toast toast = null;

  /**
   * Whether the refresh item should show progress. Kept across recreation so onCreateOptionsMenu
   * can start the progress once the menu item exists.
   */
  private boolean progressActive;
  int themeIndex = -1;
  /**
   * Sound type and track carried across the asynchronous settings and permission round trips. The
   * type is the menu group id (1 ringtone, 2 notification, 3 alarm) and also serves as the
   * permission request code; -1 means nothing is pending.
   */
  private int pendingSoundType = -1;
  private int pendingTrackIndex = -1;

  private PlayerType podcastPrefs = PlayerType.STREAM;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private int activeColor;
  private int inactiveColor;
  private int backgroundColor;
  /**
   * Contents of track-info dialog 2, held in fields so onPrepareDialog can fill the dialog and
   * onSaveInstanceState can carry them through recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  int trackInfoScrollY;
  private AudioService audioService;
  /**
   * serviceBound turns true only in onServiceConnected; bindRequested records that bindService was
   * already called, so onStart does not bind twice and onStop unbinds even when the connection has
   * not arrived yet.
   */
  private boolean serviceBound;
  private boolean bindRequested;
  /**
   * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
   * playlists.
   */
  private boolean refreshPending;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private CacheList loadTask;
  private boolean showRingtoneMenu;
  private boolean showNotificationMenu;
  private boolean showAlarmMenu;
  private boolean showShareMenu;
  private boolean showShareButton;
  private boolean titleVisible;
  private MenuItem refreshMenuItem;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;
  private CacheSyncTask cacheTask;
  /**
   * Created in the constructor, which runs on the main thread, so runnables posted to it touch
   * views safely from info task callbacks.
   */
  private final Handler uiHandler;
  private int rotation;
  InfoTask infoTask;
  /**
   * Uri compared by hasNewHtml: a live stream whose uri equals it gets empty metadata at once
   * instead of a new stream info task.
   */
  volatile String lastBadHtml;
  /**
   * Track whose info progress dialog 3 is fetching. It is saved as a parcelable, and its presence
   * after recreation makes onCreate ask for a fresh playlist load.
   */
  AudioItem pendingTrack;
  private String statusText;
  /**
   * Index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
   * refreshList or by the audio connection, whichever finds both playlist and service first.
   */
  private int autoPlayIndex;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private ServiceConnection audioConnection;
  private ServiceConnection cacheConnection;
  /**
   * Blinks the current-time label while playback is paused; started by the Paused state and
   * stopped by resetStatusBlink.
   */
  private BlinkTimer blinker;
  private Runnable progressUpdater;

  public Audioplayer_1610272761_39aded09d7()
  {
    // Both colors start equal; applyThemeColors later replaces them from the theme or from the
    // given accent.
    this.activeColor = -536870913;
    this.inactiveColor = -536870913;
    this.serviceBound = false;
    this.bindRequested = false;
    this.showRingtoneMenu = true;
    this.showNotificationMenu = true;
    this.showAlarmMenu = true;
    this.showShareMenu = true;
    this.showShareButton = true;
    this.titleVisible = false;
    this.uiHandler = new Handler();
    this.rotation = -1;
    this.autoPlayIndex = -1;

    // On connect, the service's playlist is adopted when it describes the same tracks, so the list
    // shows the service's current track and state; an empty service playlist receives this
    // screen's playlist instead.
    this.audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        Audioplayer_1610272761_39aded09d7.this.audioService = ((AudioService) ((ServiceBinder) binder).serviceReference.get());
        Audioplayer_1610272761_39aded09d7.this.serviceBound = true;

        // Runs before the playlist hand-off below, so the controls reflect whatever the service
        // was already doing.
        Audioplayer_1610272761_39aded09d7.this.refreshPlayerUi();

        // Restarts the blink when the service is paused on this playlist, since the Paused
        // broadcast that normally starts it may have been sent while the screen was not bound.
        if ((Audioplayer_1610272761_39aded09d7.this.audioService != null) && (Audioplayer_1610272761_39aded09d7.this.isPlayingThisPlaylist()) && (Audioplayer_1610272761_39aded09d7.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (Audioplayer_1610272761_39aded09d7.this.blinker != null))
        {
          Audioplayer_1610272761_39aded09d7.this.blinker.start();
        }
        if ((Audioplayer_1610272761_39aded09d7.this.playlist != null) && (Audioplayer_1610272761_39aded09d7.this.audioService != null))
        {
          Playlist servicePlaylist = Audioplayer_1610272761_39aded09d7.this.audioService.getPlaylist();
          // An empty service gets this playlist but is marked inactive, so binding alone starts no
          // playback.
          if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
          {
            Audioplayer_1610272761_39aded09d7.this.audioService.setPlaylist(Audioplayer_1610272761_39aded09d7.this.playlist);
            Audioplayer_1610272761_39aded09d7.this.audioService.playerType = 0;
            Audioplayer_1610272761_39aded09d7.this.audioService.setActive(false);
          }
          else {
            // isSameAs decides identity here; adopting servicePlaylist makes the service and the
            // adapter share one object, so index and state changes show in both.
            if (Audioplayer_1610272761_39aded09d7.this.playlist.isSameAs(servicePlaylist))
            {
              Audioplayer_1610272761_39aded09d7.this.playlist = servicePlaylist;
              Audioplayer_1610272761_39aded09d7.this.audioService.playerType = 0;
              Audioplayer_1610272761_39aded09d7.this.audioService.setActive(false);

              PlaylistAdapter adapter = (PlaylistAdapter) Audioplayer_1610272761_39aded09d7.this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          }
          // Auto-play runs here when the service binds after the playlist already exists;
          // refreshList covers the opposite order. Example: AutoPlayTrack=2 plays index 2, then
          // autoPlayIndex resets to -1 so a later reconnect does not play it again.
          if (Audioplayer_1610272761_39aded09d7.this.autoPlayIndex >= 0)
          {
            Audioplayer_1610272761_39aded09d7.this.playTrack(Audioplayer_1610272761_39aded09d7.this.autoPlayIndex);
            Audioplayer_1610272761_39aded09d7.this.autoPlayIndex = -1;
            Audioplayer_1610272761_39aded09d7.this.autoPlayPending = false;
          }
          else if (Audioplayer_1610272761_39aded09d7.this.autoPlayPending) {
            Audioplayer_1610272761_39aded09d7.this.playTrack(0);
            Audioplayer_1610272761_39aded09d7.this.autoPlayPending = false;
          }
        }
        // Icons follow the saved modes, which getShuffleMode and getRepeatMode read from
        // preferences first.
        Audioplayer_1610272761_39aded09d7.this.updateShuffleIcon(Audioplayer_1610272761_39aded09d7.this.getShuffleMode());
        Audioplayer_1610272761_39aded09d7.this.updateRepeatIcon(Audioplayer_1610272761_39aded09d7.this.getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        // Only the flag changes; audioService keeps its reference until onDestroy clears it.
        Audioplayer_1610272761_39aded09d7.this.serviceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        Audioplayer_1610272761_39aded09d7.this.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceReference.get());
        Audioplayer_1610272761_39aded09d7.this.cacheBound = true;
        // The order is kept as written: mergeAndDelete on the common cache file name runs before
        // switchTo selects this screen's own file, and only then does CacheSyncTask reconcile the
        // playlist against the cache.
        Audioplayer_1610272761_39aded09d7.this.audioCacheService.mergeAndDelete("audio_cache.dat");
        Audioplayer_1610272761_39aded09d7.this.audioCacheService.switchTo("Audioplayer_1610272761_39aded09d7_cache.dat");
        // A new sync task per connection; onStop cancels it, and its activity field must be set
        // before execute because doInBackground reads it at once.
        Audioplayer_1610272761_39aded09d7.this.cacheTask = new CacheSyncTask();
        Audioplayer_1610272761_39aded09d7.this.cacheTask.activity = Audioplayer_1610272761_39aded09d7.this;
        Audioplayer_1610272761_39aded09d7.this.cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
        Audioplayer_1610272761_39aded09d7.this.cacheBound = false;
        Audioplayer_1610272761_39aded09d7.this.loadTask = null;
      }
    };
    // Each tick shows the label when titleVisible is true and makes it INVISIBLE (keeping its
    // layout space) otherwise, then flips the flag, so the time blinks in place.
    this.blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (Audioplayer_1610272761_39aded09d7.this.timeCurrentView != null) {
          Audioplayer_1610272761_39aded09d7.this.timeCurrentView.setVisibility(Audioplayer_1610272761_39aded09d7.this.titleVisible ? 0 : 4);
          Audioplayer_1610272761_39aded09d7.this.titleVisible = (!Audioplayer_1610272761_39aded09d7.this.titleVisible);
        }
      }
    });
    // Polls the service once per second and reposts itself only while the service reports playing,
    // so a pause or stop ends the loop. refreshPlayerUi starts it. A position of -1 still goes to
    // the seek bar, but the label then reads 0:00.
    this.progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if (Audioplayer_1610272761_39aded09d7.this.audioService == null) return;
        if (Audioplayer_1610272761_39aded09d7.this.seekBar == null) return;

        int position = Audioplayer_1610272761_39aded09d7.this.audioService.getPosition();
        if (position != -1) {
          Audioplayer_1610272761_39aded09d7.this.seekBar.setProgress(position);
          Audioplayer_1610272761_39aded09d7.this.setCurrentTime(TimeFormatter.format(position));
        } else {
          Audioplayer_1610272761_39aded09d7.this.seekBar.setProgress(position);
          Audioplayer_1610272761_39aded09d7.this.setCurrentTime("0:00");
        }

        if (Audioplayer_1610272761_39aded09d7.this.audioService.isPlaying())
          Audioplayer_1610272761_39aded09d7.this.seekBar.postDelayed(Audioplayer_1610272761_39aded09d7.this.progressUpdater, 1000L);
      }
    };
  }

  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private boolean canWriteSettings() {
    // Runtime write-settings access exists only from API 23; earlier versions are treated as
    // always allowed.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony()
  {
    // A missing manager counts as having telephony.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static String buildEventName()
  {
    // Lower-cases "Audio" and appends "_event", giving "audio_event".
    return 
      "Audio".toLowerCase() + "_event";
  }

  // Without a menu item yet, the progress is shown once the menu is created.
  private void startProgress()
  {
    boolean pending;
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      pending = true;
    }
    this.progressActive = pending;
  }

  private void stopProgress()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressActive = false;
  }

  /**
   * Mode 0 is MODE_PRIVATE. Repeat and shuffle modes are read and written through this file,
   * separate from the activity preferences used for the scroll row.
   */
  private SharedPreferences getAudioPrefs()
  {
    return getSharedPreferences("com.mivorio.dev468896.app507958.AudioActivity", 0);
  }

  /**
   * The saved preference wins. Since loadSavedRepeatMode returns OFF by default whenever
   * preferences exist, the playlist and service fallbacks below apply only when getAudioPrefs
   * returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadSavedRepeatMode();

    if (mode != null) {
      return mode;
    }
    if (this.playlist != null) {
      mode = this.playlist.repeatMode;
    } else if (this.audioService != null) {
      mode = this.audioService.getRepeatMode();
    } else {
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getAudioPrefs();

    if (prefs != null) {
      String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
      mode = Playlist.RepeatMode.valueOf(value);
    }
    return mode;
  }

  /**
   * Same precedence as getRepeatMode: a saved value, with SEQUENTIAL as the stored default, so the
   * fallbacks run only without preferences.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();

    if (mode != null) {
      return mode;
    }
    if (this.playlist != null) {
      mode = this.playlist.shuffleMode;
    } else if (this.audioService != null) {
      mode = this.audioService.getShuffleMode();
    } else {
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getAudioPrefs();

    if (prefs != null) {
      String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
      mode = Playlist.ShuffleMode.valueOf(value);
    }
    return mode;
  }

  private void restoreScrollPosition() {
    // getPreferences is the activity's own file, written by saveScrollPosition; a missing entry
    // scrolls to row 0.
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible (-1), along with the
   * playlist's state name and current index. Runs in onPause and before a refresh; commit writes
   * synchronously.
   */
  private void saveScrollPosition() {
    if (this.layoutManager != null) {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Hands the new playlist to the service, carrying over its current track and state.
  private void loadSavedState(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service already holds this screen's playlist, only the playback state is copied
        // over. Otherwise the service playlist must describe the same tracks as newPlaylist, or
        // nothing is handed to the service at all.
        if (!servicePlaylist.isSamePlaylist(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service playlist's index is trusted only if it still points at the service's
          // current item; otherwise the item is searched in newPlaylist by object, then by uri.
          // Example: index 4 holds another item, the current item is found at 7, so newPlaylist's
          // current index becomes 7.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))) {
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOf(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // -1 or an out-of-range index leaves newPlaylist's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // With a null service playlist this step is skipped, and the new playlist goes to the
        // service with its own state.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 0;
    }
  }

  private void refreshPlayerUi()
  {
    // Looked up on each call because onStop clears the field; a layout without a seek bar makes
    // the whole refresh a no-op.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar == null) {
      return;
    }
    if (this.audioService != null) {
      // Controls are live only when the service plays this screen's playlist; in every other case
      // the method falls to the idle "no track" state at the end.
      if (isPlayingThisPlaylist()) {
        this.seekBar.setEnabled(true);
        // Duration and position are read only once the service reports prepared; before that the
        // bar sits at 0 and no progress loop starts.
        if (this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service title is taken only when there is no cached title view, no status yet, or
          // the status is still the no-track text, so a newer now-playing text from a broadcast is
          // not overwritten. playTrack clears the view to force this.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getTrackTitle());
          }

          int position = this.audioService.getPosition();
          if (position != -1) {
            this.seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int total = this.audioService.getDuration();
          String strTotal;
          if (total != -1)
          {
            strTotal = TimeFormatter.format(total);
          }
          else {
            strTotal = "0:00";
          }
          setTotalTime(strTotal);
          if (this.audioService.isPlaying())
          {
            // Starts the one-second progress loop, which ends itself once playback stops.
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        // A drag seeks the service only while it plays this playlist; programmatic progress
        // changes are ignored, and the time label follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser)
              if (Audioplayer_1610272761_39aded09d7.this.audioService != null) {
                if (Audioplayer_1610272761_39aded09d7.this.isPlayingThisPlaylist()) {
                  Audioplayer_1610272761_39aded09d7.this.audioService.seekTo(progress);
                }
                Audioplayer_1610272761_39aded09d7.this.setCurrentTime(TimeFormatter.format(progress));
              }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying()); return;
      }
    }
    // Idle state: disabled bar, zero times, play button shown, no-track title, blink stopped, and
    // the list redrawn so no row stays marked as playing.
    this.seekBar.setEnabled(false);
    this.seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setCurrentTime("0:00");
    setTotalTime("0:00");
    setTrackTitle(getString(R.string.no_track));
    resetStatusBlink();
    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    if (adapter != null)
      adapter.notifyDataSetChanged();
  }

  private String getSoundTypeName(int type)
  {
    // Takes the setAsSound type (1, 2 or 4), not the menu group id 3 used for alarms; any other
    // value throws IllegalArgumentException.
    String typeName;
    switch (type) {
    case 1:
      typeName = getString(R.string.ringtone);
      break;
    case 2:
      typeName = getString(R.string.notification_sound);
      break;
    case 4:
      typeName = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }

  private boolean isPlayingThisPlaylist()
  {
    // False without a service or a local playlist; otherwise isSameAs on the service's playlist
    // decides whether this screen owns the playback.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  private void setCurrentTime(String time)
  {
    // Cached after the first lookup; onStop leaves this view cached, unlike the title view and the
    // seek bar.
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(time);
  }

  private void setTotalTime(String time)
  {
    if (this.timeTotalView == null) {
      this.timeTotalView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.timeTotalView != null)
      this.timeTotalView.setText(time);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one listener, which tells them apart by its which argument:
    // BUTTON_POSITIVE is -1 and BUTTON_NEGATIVE is -2.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Play and pause are shown one at a time. Pause appears only when playing is true and the
    // service's playlist is this one, so playback started from another screen still shows play
    // here.
    boolean playingThisPlaylist = (playing) && (isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (playingThisPlaylist)
        this.playButton.setVisibility(View.GONE);
      else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
      if (playingThisPlaylist)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
  }

  private boolean isCachedFileAvailable(String path)
  {
    // False without a cache service or with an empty name; otherwise checks the file at the path
    // the cache service maps the name to. Called on CacheSyncTask's background thread.
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(this.audioCacheService.getFilePath(path)).exists());
  }

  private void playTrack(int index)
  {
    // Sets the local index first, then hands the whole playlist to the service and starts it with
    // a play intent carrying the index. The adapter lookup acts as a range check: without an item,
    // or without a service, only the local index changes.
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if (item != null)
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 0;
        this.audioService.setActive(false);

        Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing the cached title view makes the next refreshPlayerUi take the service's title
        // for the new track.
        this.trackTitleView = null;
        // If not bound yet, binds with the same intent; onServiceConnected then refreshes the
        // controls instead of the direct refresh below.
        if (!this.serviceBound) {
          this.bindRequested = true;
          bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlayerUi();
        }
      }
  }

  private void setTrackTitle(String text)
  {
    // statusText mirrors the displayed text even when the view is missing; it is saved across
    // recreation and compared with the no_track string elsewhere.
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  private void resetStatusBlink()
  {
    // Stops blinking and leaves the time label visible, since the blinker may have hidden it
    // mid-cycle.
    if ((this.blinker != null) && (this.timeCurrentView != null)) {
      this.blinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void applyThemeColors(int accentColor)
  {
    // An accent of -1 means none was given, so the toolbar theme's text color is used; a theme
    // result of 0 means the attribute did not resolve and activeColor keeps its earlier value.
    if (accentColor == -1) {
      int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (theme != 0) {
        accentColor = ThemeUtils.getTextColor(this, theme);
        this.activeColor = accentColor;
      }
    } else {
      this.activeColor = accentColor;
    }
    // inactiveColor starts equal to activeColor and, when the theme resolves, becomes the theme
    // text color dimmed against it. Only the shuffle and repeat indicators use it; play, pause,
    // skip buttons and time labels use activeColor.
    this.inactiveColor = this.activeColor;
    int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (theme != 0) {
      this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getTextColor(this, theme), this.activeColor);
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(this.activeColor);
  }

  private void setAsSound(int index, int type)
  {
    // Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
    // and telephony for ringtones (type 1); each failure shows a long toast and stops. On success
    // SetRingtoneService receives the item, the playlist folder and the type.
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, 
              getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); 
      }
      else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
    } else {
      Toast.makeText(this, 
        getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }

  private void expandPlaylist()
  {
    // The manager takes the playlist template from its static shared slot, so setSharedPlaylist
    // must run before startService. The extras name the four resource arrays and the JSON file to
    // save after expanding; PLAYLIST_EXPANDED or an ERROR reply lets PlaylistManagerReceiver stop
    // the progress started at the end.
    Intent service = new Intent("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1610272761_39aded09d7_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audioplayer_1610272761_39aded09d7/playlist_6";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audioplayer_1610272761_39aded09d7_PlaylistManager.setSharedPlaylist(builder.build());
    service.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1610272761_39aded09d7_track_files);
    service.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1610272761_39aded09d7_track_titles);
    service.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1610272761_39aded09d7_track_descriptions);
    service.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1610272761_39aded09d7_track_types);
    service.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Audioplayer_1610272761_39aded09d7_playlist.json");
    service.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(service);
    startProgress();
  }

  private void savePlaylist() {
    // Same static hand-off as expandPlaylist: the current playlist goes into the shared slot, then
    // the SAVE action is sent with the file name.
    Intent service = new Intent("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.action.SAVE", null, this, Audioplayer_1610272761_39aded09d7_PlaylistManager.class);
    service.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Audioplayer_1610272761_39aded09d7_playlist.json");
    Audioplayer_1610272761_39aded09d7_PlaylistManager.setSharedPlaylist(this.playlist);
    startService(service);
  }

  private void loadPlaylist(long maxAgeMilliseconds) {
    // The max age goes to the manager with the LOAD action. onCreate and onRestart pass 86400000
    // ms, which is 24 hours, and onCreate passes 0 when track info was open or being fetched. A
    // PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
    Intent service = new Intent("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.action.LOAD", null, this, Audioplayer_1610272761_39aded09d7_PlaylistManager.class);
    service.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Audioplayer_1610272761_39aded09d7_playlist.json");
    service.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(service);
  }

  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    // Creates the adapter on first use, otherwise hands it the new playlist, then restores the
    // saved scroll row.
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1610272761_39aded09d7));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreScrollPosition();
    // Auto-play starts only when the service is stopped, or paused on another playlist, so it
    // never interrupts running playback. Example: AutoPlayTrack=3 with the service stopped plays
    // index 3; with another playlist playing, the request is dropped and autoPlayIndex still
    // resets to -1.
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayIndex >= 0) {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayIndex);
        }
        this.autoPlayIndex = -1;
      } else {
        // Without a pending auto-play it returns here, leaving autoPlayPending untouched.
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  private void checkStoragePermissionThenSet(int soundType, int trackIndex)
  {
    // soundType is the menu group id (1, 2 or 3) and doubles as the permission request code, which
    // onRequestPermissionsResult maps back to setAsSound types. When checkSelfPermission already
    // returns 0 (PERMISSION_GRANTED), the sound is set at once and the pending values are cleared.
    this.pendingSoundType = soundType;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        // When a rationale is due, a confirm dialog comes first: OK requests the permission, while
        // the other button or a cancel drops the pending request.
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case -1:
              ActivityCompat.requestPermissions(Audioplayer_1610272761_39aded09d7.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audioplayer_1610272761_39aded09d7.this.pendingSoundType);
              break;
            case -2:
              Audioplayer_1610272761_39aded09d7.this.pendingSoundType = -1;
              Audioplayer_1610272761_39aded09d7.this.pendingTrackIndex = -1;
              break;
            default:
              Audioplayer_1610272761_39aded09d7.this.pendingSoundType = -1;
              Audioplayer_1610272761_39aded09d7.this.pendingTrackIndex = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audioplayer_1610272761_39aded09d7.this.pendingSoundType = -1;
            Audioplayer_1610272761_39aded09d7.this.pendingTrackIndex = -1;
          }
        });
      }
      else {
        // No rationale needed, so the system dialog is requested straight away; the result arrives
        // in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, soundType);
      }
    else
    {
      switch (soundType) {
      case 1:
        setAsSound(trackIndex, 1);
        break;
      case 2:
        setAsSound(trackIndex, 2);
        break;
      case 3:
        // Group 3 becomes type 4, the alarm value that getSoundTypeName and SetRingtoneService
        // expect.
        setAsSound(trackIndex, 4);
      }
      this.pendingSoundType = -1;
      this.pendingTrackIndex = -1;
    }
  }

  private void requestWriteSettingsPermission(int soundType, int trackIndex) {
    this.pendingSoundType = soundType;
    this.pendingTrackIndex = trackIndex;
    // OK opens the system write-settings screen for this package with request code 50;
    // onActivityResult checks canWriteSettings on return and continues with the storage step for
    // the pending sound.
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev468896.app507958"));
          Audioplayer_1610272761_39aded09d7.this.startActivityForResult(intent, 50);
          break;
        case -2:
          Audioplayer_1610272761_39aded09d7.this.pendingSoundType = -1;
          Audioplayer_1610272761_39aded09d7.this.pendingTrackIndex = -1;
          break;
        default:
          Audioplayer_1610272761_39aded09d7.this.pendingSoundType = -1;
          Audioplayer_1610272761_39aded09d7.this.pendingTrackIndex = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audioplayer_1610272761_39aded09d7.this.pendingSoundType = -1;
        Audioplayer_1610272761_39aded09d7.this.pendingTrackIndex = -1;
      }
    });
  }

  private boolean hasNewHtml(String url)
  {
    // True for a non-null uri that differs from lastBadHtml; a null uri never counts as new.
    return (url != null) && (!url.equals(this.lastBadHtml));
  }

  void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    // May be called from an info task callback; clearing infoTask and pendingTrack first ends the
    // fetch, so a state save after this no longer restarts it. The dialog work itself is posted to
    // the main thread.
    this.infoTask = null;
    this.pendingTrack = null;
    if (this.uiHandler != null)
      this.uiHandler.post(new Runnable()
      {
        @Override
        public final void run() {
          // Progress dialog 3 is removed before info dialog 2 is shown.
          Audioplayer_1610272761_39aded09d7.this.removeDialog(3);
          String shoutcast;
          // Without metadata only the item title is used and the metadata block stays empty, which
          // hides its section in onPrepareDialog.
          if ((metadata == null) || (metadata == StreamMetadata.empty())) {
            Audioplayer_1610272761_39aded09d7.this.trackInfoTitle = item.title;
            shoutcast = "";
          } else {
            // A non-empty stream title goes under the item title after a blank line; the block
            // lists online status, current and unique listeners, peak, max and bitrate, one per
            // line with the platform line separator.
            String eol = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0)
              Audioplayer_1610272761_39aded09d7.this.trackInfoTitle = (item.title + eol + eol + metadata.getStreamTitle());
            else {
              Audioplayer_1610272761_39aded09d7.this.trackInfoTitle = item.title;
            }
            String online = Audioplayer_1610272761_39aded09d7.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String current = Audioplayer_1610272761_39aded09d7.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) });
            String peak = Audioplayer_1610272761_39aded09d7.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) });
            String max = Audioplayer_1610272761_39aded09d7.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) });
            String bitrate = Audioplayer_1610272761_39aded09d7.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) });
            shoutcast = online + eol + current + eol + peak + eol + max + eol + bitrate;
          }
          Audioplayer_1610272761_39aded09d7.this.trackInfoShoutcast = shoutcast;
          // Artist, album and year are always blank from this path, so their dialog sections stay
          // hidden.
          Audioplayer_1610272761_39aded09d7.this.trackInfoArtist = "";
          Audioplayer_1610272761_39aded09d7.this.trackInfoAlbum = "";
          Audioplayer_1610272761_39aded09d7.this.trackInfoYear = "";
          Audioplayer_1610272761_39aded09d7.this.trackInfoDescription = item.description;
          // A fresh info dialog opens scrolled to the top; only a restored one uses a saved
          // offset.
          Audioplayer_1610272761_39aded09d7.this.trackInfoScrollY = 0;
          Audioplayer_1610272761_39aded09d7.this.showingTrackInfo = true;
          Audioplayer_1610272761_39aded09d7.this.showDialog(2);
          Audioplayer_1610272761_39aded09d7.this.hasNewHtml(item.uri);
        }
      });
  }

  private String buildNowPlayingText(AudioItem audioItem)
  {
    // Builds "title (artist, album, year)" from the present parts, appends the uri for shareable
    // items, and uses the bare uri when there is no title. Example: title "Song", artist "A", no
    // album, year "1999" gives "Song (A, 1999)". A null item still yields listening_to with empty
    // text.
    String text = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          title = title + " (";
          if (hasArtist) {
            artist = title + artist;
            if (hasAlbum) {
              artist = artist + ", " + album;
            }
            title = artist;
            if (hasYear)
              title = artist + ", " + year;
          }
          else if (hasAlbum) {
            artist = title + album;
            title = artist;
            if (hasYear) {
              title = artist + ", " + year;
            }
          }
          else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }
        if (audioItem.hasShareableUrl()) {
          if (title.length() > 0)
            text = title + " ";
          else
            text = title;
          text = text + audioItem.uri;
        } else {
          text = title;
        }
      } else {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { text });
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    int color;
    // SEQUENTIAL and any unknown mode show the shuffle drawable dimmed with inactiveColor; SHUFFLE
    // only changes the tint to activeColor and keeps the current drawable.
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button == null) {
      return;
    }
    switch (shuffleMode)
    {
    case SEQUENTIAL:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = this.inactiveColor;
      break;
    case SHUFFLE:
      color = this.activeColor;
      break;
    default:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // Turning shuffle on reshuffles the local playlist first, then the service's playlist only
    // when hasSameOrder says it differs from the local order. The mode is saved under
    // PLAYLIST_MODE so getShuffleMode returns it next time.
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist audioPlaylist = null;
    if (this.audioService != null) {
      audioPlaylist = this.audioService.getPlaylist();
    }
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean shuffle = true;

        if (this.playlist != null)
          shuffle = !audioPlaylist.hasSameOrder(this.playlist);
        if (shuffle)
          audioPlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    // Menu choices pass a null message and stay silent; the indicator button passes a text that is
    // shown in the reused toast.
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    int color;
    // OFF shows the plain repeat icon dimmed; ONE_TRACK shows the repeat-one icon in activeColor;
    // ALL_TRACKS shows the plain icon in activeColor; any other mode is drawn like OFF.
    ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button == null) {
      return;
    }
    switch (repeatMode)
    {
    case OFF:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = this.inactiveColor;
      break;
    case ONE_TRACK:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      color = this.activeColor;
      break;
    case ALL_TRACKS:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      button.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
      color = this.activeColor;
      break;
    default:
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    // Repeat reaches the service through its setRepeatMode, while shuffle writes the service
    // playlist's field directly; the value is saved under REPEAT_MODE.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  @Override
  protected final boolean isSubActivity()
  {
    return false;
  }

  @Override
  protected final boolean shouldShowAds()
  {
    return adHelper.isEnabled(this, "none");
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audioplayer_1610272761_39aded09d7_activity_title);
  }

  @Override
  protected final void applyColors(int background, int accent) {
    // A background of -1 keeps the current one; the accent goes on to applyThemeColors, where -1
    // selects the theme text color.
    if (background != -1) {
      this.backgroundColor = background;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.backgroundColor);
      }
    }
    applyThemeColors(accent);
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other goes to
    // playTrack, which checks it against the adapter.
    if (position < 0) {
      return;
    }
    playTrack(position);
    buildEventName();
    getString(R.string.Audioplayer_1610272761_39aded09d7_activity_title);
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition)
  {
    // Each entry's group id names the action and its item id carries the adapter position, which
    // onContextItemSelected reads back. Track info (group 6) needs a non-null item; the ringtone
    // entry also needs telephony.
    if ((this.playlist != null) && (this.playlist.isValidIndex(adapterPosition))) {
      AudioItem item = this.playlist.getItem(adapterPosition); AudioItem menuItem;
      if (item != null) {
        menuItem = item;
        menu.setHeaderTitle(menuItem.title);
        menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.showRingtoneMenu) && (hasTelephony()))
        menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
      if (this.showNotificationMenu)
        menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
      if (this.showAlarmMenu) {
        menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.showShareMenu)
        menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case 2:
      // The track-info layout is inflated once per dialog creation and kept in trackInfoView for
      // onPrepareDialog to fill; OK or cancel clears showingTrackInfo so preparation and saved
      // state stop treating it as open.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
          Audioplayer_1610272761_39aded09d7.this.showingTrackInfo = false;
        }
      }
      ).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          Audioplayer_1610272761_39aded09d7.this.showingTrackInfo = false;
        }
      }
      ).create();
      break;
    case 3:
      // An indeterminate progress dialog; its preparation in onPrepareDialog starts the info task,
      // and cancelling it cancels that task and forgets the pending track.
      ProgressDialog progress = new ProgressDialog(this);
      dialog = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);

      progress.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          if (Audioplayer_1610272761_39aded09d7.this.infoTask != null) {
            Audioplayer_1610272761_39aded09d7.this.infoTask.cancel(true);
            Audioplayer_1610272761_39aded09d7.this.infoTask = null;
            Audioplayer_1610272761_39aded09d7.this.pendingTrack = null;
            Audioplayer_1610272761_39aded09d7.this.removeDialog(3);
          }
        }
      });
      break;

    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcast manager for the three receivers registered in onStart and unregistered in
    // onStop.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Audioplayer_1610272761_39aded09d7_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      // setInflatedId(-1), View.NO_ID, leaves the inflated root with whatever id its own layout
      // gives it.
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Play, pause, prev, next, shuffle and repeat all route to onClick, which tells them apart by
    // view id.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    // The layout must contain the recycler; later code uses it without a null check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeIndex == -1) {
      this.themeIndex = AppUtils.getActivityIndex(this);
    }
    boolean restoredGettingInfo = false;
    if (savedInstanceState != null) {
      // A saved pendingTrack means an info fetch was running; that forces a fresh playlist load
      // below and makes onPrepareDialog start the fetch again.
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrack = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrack != null) {
        restoredGettingInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no auto-play was requested.
      this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // If the manager is already loading or expanding, no new request is sent and this screen waits
    // for its broadcast, only recomputing expandability on a fresh start. Otherwise expandable
    // playlists are loaded from the saved file and other playlists are built here from the four
    // resource arrays.
    if (!Audioplayer_1610272761_39aded09d7_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1610272761_39aded09d7_track_types, R.array.Audioplayer_1610272761_39aded09d7_track_files);

      if (this.playlistExpandable) {
        this.refreshPending = true;
        // 86400000 ms is 24 hours.
        long maxAge = 86400000;
        if ((this.showingTrackInfo) || (restoredGettingInfo)) {
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1610272761_39aded09d7/playlist_6";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audioplayer_1610272761_39aded09d7_track_files, R.array.Audioplayer_1610272761_39aded09d7_track_titles, R.array.Audioplayer_1610272761_39aded09d7_track_descriptions, R.array.Audioplayer_1610272761_39aded09d7_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();
        this.playlist = resourceBuilder.build();
        // The service is usually not bound yet, so auto-play here rarely fires; onServiceConnected
        // repeats the check.
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1610272761_39aded09d7_track_types, R.array.Audioplayer_1610272761_39aded09d7_track_files);
        this.refreshPending = this.playlistExpandable;
      }
      // Shows progress for an expansion already running, so the refresh item reflects it.
      if (Audioplayer_1610272761_39aded09d7_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }
    // -1 asks for the toolbar theme's text color as accent.
    applyThemeColors(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // setShowAsAction(2) is SHOW_AS_ACTION_ALWAYS, keeping share on the action bar.
    if (this.showShareButton) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(2);
        if (item != null) {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only for expandable playlists; its reference lets startProgress
    // expand it, and progress requested before the menu existed starts now.
    if (this.refreshPending) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressActive) {
        startProgress();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry for the current modes each time the menu opens; any shuffle mode
    // other than SEQUENTIAL counts as on, and any repeat mode other than ONE_TRACK or ALL_TRACKS
    // as off.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.ShuffleMode sm = getShuffleMode();
        int selectedId = 0;
        if (sm == Playlist.ShuffleMode.SEQUENTIAL)
          selectedId = R.id.shuffle_mode_off;
        else {
          selectedId = R.id.shuffle_mode_on;
        }
        MenuItem selected = sub.findItem(selectedId);
        if (selected != null) {
          selected.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode rm = getRepeatMode();
        int selectedId = R.id.repeat_mode_off;
        switch (rm) {
        case ONE_TRACK:
          selectedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          selectedId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem selected = sub.findItem(selectedId);
        if (selected != null) {
          selected.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // result marks items handled here; others go to the superclass. Shuffle choices leave it
    // false, so after the mode change the item is still passed on.
    boolean result = false;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      result = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.refresh:
      result = true;
      // The scroll row is saved first so refreshList can return to it when the expanded playlist
      // arrives.
      saveScrollPosition();
      expandPlaylist();

      buildEventName();
      getString(R.string.Audioplayer_1610272761_39aded09d7_activity_title);
      break;
    case R.id.shuffle_mode_on:
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffleMode, null);
      break;
    case R.id.shuffle_mode_off:
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode, null);
      break;
    case R.id.repeat_mode_off:
      // Repeat changes need a playlist; without one the item falls through to the superclass.
      if (this.playlist != null) {
        result = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        result = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        result = true;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
      }
      break;
    case R.id.stop:
      result = true;
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.share:
      result = true;

      // Prefers the service's title and shareable uri when the service is prepared, else the local
      // playlist's current item, else the app name. Example: title "News" with a shareable uri
      // gives listening_to("News") followed by a space and the uri.
      String nowPlayingText = "";
      if ((this.audioService != null) && (this.audioService.isPrepared())) {
        String trackTitle = this.audioService.getTrackTitle();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
        {
          nowPlayingText = getString(R.string.listening_to, new Object[] { trackTitle });
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasShareableUrl())) {
          if (nowPlayingText.length() > 0)
            nowPlayingText = nowPlayingText + " ";
          nowPlayingText = nowPlayingText + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        AudioItem currentItem = this.playlist.getCurrentItem();
        nowPlayingText = buildNowPlayingText(currentItem);
      }
      if (nowPlayingText.length() == 0) {
        nowPlayingText = getString(R.string.listening_to, new Object[] { 
          AppUtils.getAppName(this, this.themeIndex) });
      }
      Intent sendIntent = new Intent("android.intent.action.SEND");
      sendIntent.setType("text/plain");
      sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
      startActivity(sendIntent);
      break;
    default:
      break;
    }
    return (result) || (super.onOptionsItemSelected(item));
  }

  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play)
      {
        // Hands this playlist to the service and plays its current index, or index 0 without a
        // playlist; nothing happens before the service is bound.
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 0;
          Intent intent = new Intent(this.audioService.getActionPlay(), null, this, this.audioService.getClass());

          int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
          startService(intent);

          buildEventName();
          getString(R.string.Audioplayer_1610272761_39aded09d7_activity_title);
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          Intent intent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // With the service on this playlist, prev and next become rewind and skip intents;
        // otherwise they only move the local current index and redraw the list, without starting
        // playback.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(this.audioService.getActionRewind(), null, this, this.audioService.getClass());
          startService(intent);
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(this.audioService.getActionSkip(), null, this, this.audioService.getClass());
          startService(intent);
        } else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast for each.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
            getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
            getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The group id selects the action and the item id is the track position; -1 falls back to the
    // superclass. The sound groups 1 to 3 first need write-settings access on API 23 and up, then
    // storage permission.
    int groupId = item.getGroupId();
    int index = item.getItemId();
    if (index != -1) {
      AudioItem trackItem;
      switch (groupId) {
      case 1:
        if (this.showRingtoneMenu) {
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
      case 2:
        if (this.showNotificationMenu) {
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
      case 3:
        if (this.showAlarmMenu) {
          if (canWriteSettings()) {
            checkStoragePermissionThenSet(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
      case 4:
        if (this.showShareMenu) {
          // Shares the built text for this track; a missing playlist or item shows an error toast
          // instead.
          Intent sendIntent = null;
          if (this.playlist != null) {
            trackItem = this.playlist.getItem(index);
            if (trackItem != null) {
              String text = buildNowPlayingText(trackItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, new Object[] { 
                  AppUtils.getAppName(this, this.themeIndex) });
              }

              sendIntent = new Intent("android.intent.action.SEND");
              sendIntent.setType("text/plain");
              sendIntent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null)
            startActivity(sendIntent);
        }
        break;
      case 6:
        // Stores the track and shows progress dialog 3; onPrepareDialog then starts the info task
        // for pendingTrack.
        if (this.playlist != null) {
          trackItem = this.playlist.getItem(index);
          if (trackItem != null) {
            this.pendingTrack = trackItem;
            showDialog(3);
          }
        }
        break;
      case 11:
        // Download then play, for downloadable non-live tracks only: a PendingIntent wrapping a
        // PLAY intent with this index and playlist id, plus a nested PendingIntent that reloads
        // the saved playlist file, is handed to the download as its autoplay intent, through the
        // bound cache service or a DOWNLOAD intent.
        if (this.playlist != null) {
          AudioItem track = this.playlist.getItem(index);
          if ((track != null) && (track.isDownloadable()) && (!track.trackType.isLiveStream()))
          {
            // Fresh request codes per call keep each track's PendingIntent apart; with flags 0, a
            // match on request code and intent with extras ignored would return the earlier one
            // with its old extras.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String title = track.title;
            Intent playIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1610272761_39aded09d7_PlaylistManager.getPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TITLE", title);
            }
            Intent loadIntent = Audioplayer_1610272761_39aded09d7_PlaylistManager.createLoadIntent(this, "Audioplayer_1610272761_39aded09d7_playlist.json");
            playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              if (this.audioCacheService != null)
                this.audioCacheService.download(track.uri, false, true, autoplayIntent);
              else {
                Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }
              buildEventName();
              getString(R.string.Audioplayer_1610272761_39aded09d7_activity_title);
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        // Download only: same eligibility as group 11, without an autoplay intent.
        if (this.playlist != null) {
          AudioItem track = this.playlist.getItem(index);
          if ((track != null) && (track.isDownloadable()) && (!track.trackType.isLiveStream()))
          {
            if (this.audioCacheService != null) {
              this.audioCacheService.download(track.uri, false);
            } else {
              Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", track.uri);
              intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        // Cancel needs the bound cache service; without it nothing happens.
        if ((this.playlist != null) && (this.audioCacheService != null)) {
          AudioItem track = this.playlist.getItem(index);
          if (track != null) {
            this.audioCacheService.cancelDownload(track.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(index);
        buildEventName();
        getString(R.string.Audioplayer_1610272761_39aded09d7_activity_title);
        break;
      case 16:
        // Pause and stop (group 17) act only when the chosen row is the service's current track of
        // this playlist.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
        {
          this.audioService.playerType = 0;
          this.audioService.setActive(false);
          Intent intent = new Intent(this.audioService.getActionPause(), null, this, this.audioService.getClass());
          startService(intent);
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
        {
          this.audioService.playerType = 0;
          this.audioService.setActive(false);
          Intent intent = new Intent(this.audioService.getActionStop(), null, this, this.audioService.getClass());
          startService(intent);
        }
        break;
      case 18:
        // Restart: for the playing track of this playlist it seeks to 0 and also resets stored
        // progress if the cache service is bound; for any other track it only resets stored
        // progress, which needs the cache service. A change redraws the list.
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean refresh = false;
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index))) {
            this.audioService.playerType = 0;
            this.audioService.setActive(false);
            this.audioService.seekTo(0);

            if (this.audioCacheService != null) {
              this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
            }
            refresh = true;
          }
          else if (this.audioCacheService != null) {
            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);

            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        // Deletes the cached file through the bound service, or with a DELETE intent when it is
        // not bound.
        if (this.playlist != null) {
          AudioItem track = this.playlist.getItem(index);
          if (track != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCache(track.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", track.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen; on return with access granted and a sound
    // pending, the storage step runs, otherwise the pending values are dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingSoundType != -1) && (this.pendingTrackIndex != -1))
          checkStoragePermissionThenSet(this.pendingSoundType, this.pendingTrackIndex);
      }
      else {
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section of dialog 2 (artist, album, year, metadata block, description) shows its
    // heading, divider and text only when the text is non-empty, otherwise all three are GONE.
    // Nothing is filled once showingTrackInfo is false.
    if (id == 2) {
      if ((!this.showingTrackInfo) || (this.trackInfoView == null))
        return;
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
          titleText.setText(this.trackInfoTitle);
        else {
          titleText.setText(getString(R.string.track_has_no_title));
        }
      }
      View artistHead = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
      {
        if (artistHead != null) {
          artistHead.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(this.trackInfoArtist);

          artistText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (artistHead != null) {
          artistHead.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      View albumHead = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
      {
        if (albumHead != null) {
          albumHead.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(this.trackInfoAlbum);

          albumText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (albumHead != null) {
          albumHead.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      View yearHead = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
      {
        if (yearHead != null) {
          yearHead.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(this.trackInfoYear);

          yearText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (yearHead != null) {
          yearHead.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      View shoutcastHead = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
      {
        if (shoutcastHead != null) {
          shoutcastHead.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(this.trackInfoShoutcast);

          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else {
        if (shoutcastHead != null) {
          shoutcastHead.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      View descHead = this.trackInfoView.findViewById(R.id.description_heading);
      View descLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
      {
        if (descHead != null) {
          descHead.setVisibility(View.VISIBLE);
        }
        if (descLine != null) {
          descLine.setVisibility(View.VISIBLE);
        }
        if (descText != null) {
          descText.setText(this.trackInfoDescription);

          descText.setVisibility(View.VISIBLE);
          // The restore is posted so it runs after layout, once the description's height allows
          // the saved offset.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, Audioplayer_1610272761_39aded09d7.this.trackInfoScrollY);
              }
            });
          }
        }
      }
      else {
        if (descHead != null) {
          descHead.setVisibility(View.GONE);
        }
        if (descLine != null) {
          descLine.setVisibility(View.GONE);
        }
        if (descText != null)
          descText.setVisibility(View.GONE);
      }
    }
    else {
      if (id != 3) {
        return;
      }
      // Dialog 3 starts the info fetch for pendingTrack; its callbacks end in showTrackInfo, which
      // replaces this dialog with dialog 2.
      final AudioItem item = this.pendingTrack;
      if (item != null) {
        // A live stream gets a StreamInfoTask unless its uri equals lastBadHtml, in which case
        // empty metadata is shown at once.
        if (item.trackType.isLiveStream()) {
          if (hasNewHtml(item.uri)) {
            this.pendingTrack = item;
            InfoTask.Callback callback = new ShowTrackInfoCallback(Audioplayer_1610272761_39aded09d7.this, item);
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            this.infoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, StreamMetadata.empty());
          }
        } else {
          this.pendingTrack = item;
          InfoTask.Callback callback = new InfoTask.Callback() {
            public final void onInfoReady(StreamMetadata result) {
              StreamMetadata metadata = (StreamMetadata)result;
              Audioplayer_1610272761_39aded09d7.this.showTrackInfo(item, metadata);
            }
          };
          // Assets are read through a file descriptor, other tracks by uri through FileInfoTask.
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            this.infoTask = assetTask;
            try {
              String uri = item.uri;
              String folder = this.playlist.folder;
              // Example: folder "music" and uri "a.mp3" open "music/a.mp3" from the assets.
              if ((folder != null) && (!"".equals(folder)))
                uri = folder + "/" + uri;
              AssetFileDescriptor afd = getAssets().openFd(uri);
              assetTask.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e) {
              // When the asset cannot be opened, the dialog still appears with empty metadata,
              // posted to the main thread.
              e.printStackTrace();
              this.infoTask = null;
              this.pendingTrack = null;
              if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                  @Override
                  public final void run() { showTrackInfo(item, StreamMetadata.empty()); }
                });
              }
            }
          }
          else {
            FileInfoTask fileTask = new FileInfoTask(callback);
            this.infoTask = fileTask;
            fileTask.execute(new String[] { item.uri });
          }
        }
      }
      else {
        // Without a pending track the progress dialog is removed, posted so it happens after this
        // preparation returns.
        if (this.uiHandler != null) {
          this.uiHandler.post(new Runnable() {
            @Override
            public final void run() {
              Audioplayer_1610272761_39aded09d7.this.removeDialog(3); } } );
        }
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable playlists the manager's saved status decides: EXPANDED starts a new
    // expansion, SAVED a load with a 24-hour max age, any other status does nothing.
    if (this.playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus ps = Audioplayer_1610272761_39aded09d7_PlaylistManager.readStatus(this);
      if (ps == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (ps == PlaylistStatus.SAVED) {
        long maxAge = 86400000L;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Keys here match those read in onCreate, including "LastBad7Html"; the dialog's scroll offset
    // is read only while it is open.
    if (this.pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrack);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
    outState.putBoolean("NeedRefreshAction", this.refreshPending);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes are the menu group ids from checkStoragePermissionThenSet; grantResults[0] ==
    // 0 is PERMISSION_GRANTED. An empty result array sets nothing, and the pending values are
    // cleared for every request code.
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingTrackIndex, 1); break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingTrackIndex, 2); break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingTrackIndex, 4); break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingSoundType = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStart() {
    super.onStart();

    this.podcastPrefs = PodcastPreferences.getPlayerType(this);

    // Binds with a START intent only when no bind is outstanding; onServiceConnected then syncs
    // the playlist.
    if ((!this.serviceBound) && (!this.bindRequested)) {
      this.bindRequested = true;

      Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      // cacheBound is set as soon as the bind is requested, so onStop unbinds even if the
      // connection has not arrived.
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      this.cacheBound = true;
    }

    // Receivers are registered with LocalBroadcastManager, so only broadcasts from inside this app
    // reach them.
    if (this.audioReceiver == null) {
      IntentFilter ifilter = new IntentFilter("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED");
      ifilter.addAction("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED");
      ifilter.addAction("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED");
      ifilter.addAction("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED");
      ifilter.addAction("com.mivorio.dev468896.app507958.broadcast.ERROR");
      ifilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioReceiver, ifilter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev468896.app507958.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
      }
    }
    // Brings the controls up to date with whatever the service did while the screen was stopped.
    refreshPlayerUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Saves an expandable playlist unless the manager is already saving or expanding it.
    if ((this.playlistExpandable) && (!Audioplayer_1610272761_39aded09d7_PlaylistManager.isSavingOrExpanding(this)))
    {
      savePlaylist();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // Unbinding covers a bind still in flight; audioService itself keeps its reference until
    // onDestroy.
    if (this.serviceBound || this.bindRequested) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Clearing the cached title view and seek bar makes the next refresh look them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    stopProgress();
  }

  @Override
  public void onDestroy()
  {
    // Cancels an info fetch still running so its callback does not post a dialog after
    // destruction.
    if (this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingTrack = null;
    this.audioService = null;
    if (this.blinker != null) {
      this.blinker.stop();
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();

    saveScrollPosition();

    // Clears the flag set in onRetainCustomNonConfigurationInstance.
    this.retainingInstance = false;
  }

  // Reuses a single toast so repeated messages replace each other.
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      // Created once with empty text; later messages only replace its text, so quick repeats do
      // not stack toasts.
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev468896.app507958.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String intentAction = intent.getAction();

      // Handles the manager's replies: a loaded or expanded playlist replaces the local one, a
      // failed load starts an expansion, and an expansion error stops the progress.
      if ("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
      {
        // Computed before the local playlist is replaced: true when the service has no playlist or
        // holds one matching the old local playlist, in which case the new one is pushed to the
        // service below.
        boolean playlistActive = (Audioplayer_1610272761_39aded09d7.this.audioService != null) && (((Audioplayer_1610272761_39aded09d7.this.audioService.getPlaylist() == null) || (Audioplayer_1610272761_39aded09d7.this.audioService.getPlaylist().isSameAs(Audioplayer_1610272761_39aded09d7.this.playlist))));

        // Modes are read before the swap and applied to the new playlist, so a reload keeps the
        // current shuffle and repeat settings.
        Playlist.RepeatMode repeatMode = Audioplayer_1610272761_39aded09d7.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audioplayer_1610272761_39aded09d7.this.getShuffleMode();
        Playlist newPlaylist = Audioplayer_1610272761_39aded09d7_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          Audioplayer_1610272761_39aded09d7.this.playlist = newPlaylist;
          Audioplayer_1610272761_39aded09d7.this.playlist.repeatMode = repeatMode;
          Audioplayer_1610272761_39aded09d7.this.playlist.shuffleMode = shuffleMode;

          Audioplayer_1610272761_39aded09d7.this.loadSavedState(Audioplayer_1610272761_39aded09d7.this.playlist);
          Audioplayer_1610272761_39aded09d7.this.refreshList();
          Audioplayer_1610272761_39aded09d7.this.updateShuffleIcon(Audioplayer_1610272761_39aded09d7.this.getShuffleMode());
          Audioplayer_1610272761_39aded09d7.this.updateRepeatIcon(Audioplayer_1610272761_39aded09d7.this.getRepeatMode());
          // After a load the playlist is saved back through the manager, which also refreshes the
          // shared slot.
          Audioplayer_1610272761_39aded09d7.this.savePlaylist();
          if (playlistActive) {
            Audioplayer_1610272761_39aded09d7.this.audioService.setPlaylist(Audioplayer_1610272761_39aded09d7.this.playlist);
            Audioplayer_1610272761_39aded09d7.this.audioService.playerType = 0;
          }
          Audioplayer_1610272761_39aded09d7.this.refreshPlayerUi();

          if ((Audioplayer_1610272761_39aded09d7.this.audioService != null) && (Audioplayer_1610272761_39aded09d7.this.isPlayingThisPlaylist()) && (Audioplayer_1610272761_39aded09d7.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (Audioplayer_1610272761_39aded09d7.this.blinker != null))
          {
            Audioplayer_1610272761_39aded09d7.this.blinker.start();
          }
        }
      }
      else if ("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
      {
        // No usable saved file, so the playlist is expanded from the resources instead.
        Audioplayer_1610272761_39aded09d7.this.expandPlaylist();
      }
      else if ("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
      {
        // Same hand-off as PLAYLIST_LOADED, without the save and the blink check.
        boolean playlistActive = (Audioplayer_1610272761_39aded09d7.this.audioService != null) && (((Audioplayer_1610272761_39aded09d7.this.audioService.getPlaylist() == null) || (Audioplayer_1610272761_39aded09d7.this.audioService.getPlaylist().isSameAs(Audioplayer_1610272761_39aded09d7.this.playlist))));

        Playlist.RepeatMode repeatMode = Audioplayer_1610272761_39aded09d7.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audioplayer_1610272761_39aded09d7.this.getShuffleMode();
        Playlist newPlaylist = Audioplayer_1610272761_39aded09d7_PlaylistManager.getSharedPlaylist();
        if (newPlaylist != null) {
          Audioplayer_1610272761_39aded09d7.this.playlist = newPlaylist;
          Audioplayer_1610272761_39aded09d7.this.playlist.repeatMode = repeatMode;
          Audioplayer_1610272761_39aded09d7.this.playlist.shuffleMode = shuffleMode;

          Audioplayer_1610272761_39aded09d7.this.loadSavedState(Audioplayer_1610272761_39aded09d7.this.playlist);
          Audioplayer_1610272761_39aded09d7.this.refreshList();

          Audioplayer_1610272761_39aded09d7.this.updateShuffleIcon(Audioplayer_1610272761_39aded09d7.this.getShuffleMode());
          Audioplayer_1610272761_39aded09d7.this.updateRepeatIcon(Audioplayer_1610272761_39aded09d7.this.getRepeatMode());
          if (playlistActive) {
            Audioplayer_1610272761_39aded09d7.this.audioService.setPlaylist(Audioplayer_1610272761_39aded09d7.this.playlist);
            Audioplayer_1610272761_39aded09d7.this.audioService.playerType = 0;
          }
        }
        // Runs even when no shared playlist arrived, so the refresh progress always ends.
        Audioplayer_1610272761_39aded09d7.this.stopProgress();
      } else { if ("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
        {
          return;
        }
        if ("com.mivorio.dev468896.app507958.Audioplayer_1610272761_39aded09d7.PlaylistManager.broadcast.ERROR".equals(intentAction))
        {
          // Only ERROR_EXPANDING stops the progress; valueOf throws on a status name it does not
          // know.
          String s = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS");
          if (s != null) {
            PlaylistStatus reply = PlaylistStatus.valueOf(s);
            if (reply == PlaylistStatus.ERROR_EXPANDING)
            {
              Audioplayer_1610272761_39aded09d7.this.stopProgress();
            }
          }
        }
      } } 
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();

      // Broadcasts are ignored unless the service plays this screen's playlist.
      if (!Audioplayer_1610272761_39aded09d7.this.isPlayingThisPlaylist()) { return;
      }if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(intentAction)) {
        String name = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
        intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);

        // A null or unknown STATE extra makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(name))
        {
        case Paused:
          // Paused shows the play button and starts blinking the time label.
          Audioplayer_1610272761_39aded09d7.this.updatePlayPauseButtons(false);
          if (Audioplayer_1610272761_39aded09d7.this.blinker != null) {
            Audioplayer_1610272761_39aded09d7.this.blinker.start();
          }
          break;
        case Playing:
          // Playing refreshes the controls, which also restarts the one-second progress loop.
          Audioplayer_1610272761_39aded09d7.this.refreshPlayerUi();
          Audioplayer_1610272761_39aded09d7.this.updatePlayPauseButtons(true);
          Audioplayer_1610272761_39aded09d7.this.resetStatusBlink();
          break;
        case Preparing:
          if (Audioplayer_1610272761_39aded09d7.this.audioService != null) {
            // Preparing shows the new title and pause button and resets the bar and time to zero.
            Audioplayer_1610272761_39aded09d7.this.setTrackTitle(Audioplayer_1610272761_39aded09d7.this.audioService.getTrackTitle());
          }
          Audioplayer_1610272761_39aded09d7.this.updatePlayPauseButtons(true);
          Audioplayer_1610272761_39aded09d7.this.resetStatusBlink();
          if (Audioplayer_1610272761_39aded09d7.this.seekBar != null) {
            Audioplayer_1610272761_39aded09d7.this.seekBar.setProgress(0);
          }
          Audioplayer_1610272761_39aded09d7.this.setCurrentTime("0:00");
          break;
        case Stopped:
          // Stopped re-finds the seek bar if it was cleared, zeroes it, and blanks the title
          // unless it already shows the no-track text.
          if (Audioplayer_1610272761_39aded09d7.this.seekBar == null) {
            Audioplayer_1610272761_39aded09d7.this.seekBar = ((SeekBar)Audioplayer_1610272761_39aded09d7.this.findViewById(R.id.seekbar));
          }
          if (Audioplayer_1610272761_39aded09d7.this.seekBar != null) {
            Audioplayer_1610272761_39aded09d7.this.seekBar.setProgress(0);
          }
          Audioplayer_1610272761_39aded09d7.this.setCurrentTime("0:00");
          Audioplayer_1610272761_39aded09d7.this.updatePlayPauseButtons(false);
          Audioplayer_1610272761_39aded09d7.this.resetStatusBlink();
          if ((Audioplayer_1610272761_39aded09d7.this.statusText != null) && (!Audioplayer_1610272761_39aded09d7.this.statusText.equals(Audioplayer_1610272761_39aded09d7.this.getString(R.string.no_track)))) {
            Audioplayer_1610272761_39aded09d7.this.setTrackTitle("");
          }
          break;
        default:
          break;
        }

        // The list is redrawn after every state change so row markers follow playback.
        RecyclerView.Adapter adapter = Audioplayer_1610272761_39aded09d7.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(intentAction)) {
        if (Audioplayer_1610272761_39aded09d7.this.seekBar != null) {
          // The position extra defaults to 0, which moves the bar and label to the start.
          int position = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
          Audioplayer_1610272761_39aded09d7.this.seekBar.setProgress(position);
          Audioplayer_1610272761_39aded09d7.this.setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.NOW_PLAYING_TEXT");

        // Empty text becomes the no-track string; while stopped, a title other than no-track is
        // blanked instead.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = Audioplayer_1610272761_39aded09d7.this.getString(R.string.no_track);
        }
        else if ((Audioplayer_1610272761_39aded09d7.this.audioService != null) && (Audioplayer_1610272761_39aded09d7.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audioplayer_1610272761_39aded09d7.this.statusText != null) && (!Audioplayer_1610272761_39aded09d7.this.statusText.equals(Audioplayer_1610272761_39aded09d7.this.getString(R.string.no_track)))) {
          nowPlayingText = "";
        }

        Audioplayer_1610272761_39aded09d7.this.setTrackTitle(nowPlayingText);
      }
      else if (!"com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(intentAction)
        && "com.mivorio.dev468896.app507958.broadcast.ERROR".equals(intentAction))
      {
        // Reached only for the ERROR action; TRACK_CHANGED and other actions have no effect. A
        // present message replaces the title.
        String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Audioplayer_1610272761_39aded09d7.this.setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Runs on a background thread to reconcile each track's cache record with the files on disk and
   * the service's playback, returning whether any record changed so onPostExecute redraws the
   * list. activity must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audioplayer_1610272761_39aded09d7 activity;

    CacheSyncTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      AudioService audioService = this.activity.audioService;
      boolean rebuildRequired = false;

      if ((currentPlaylist != null) && (this.activity.audioCacheService != null))
      {
        // Cache and auto-download settings are read once per run.
        boolean usingCache = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean thisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
          // trackSame only counts when thisPlaylist is true, since each use below also checks
          // thisPlaylist.
          AudioItem currentTrack = thisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          // isCancelled is checked per track, so onStop's cancel(true) stops the loop between
          // tracks.
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem track = currentPlaylist.getItem(i);
            if (track == null) {
              continue;
            }
            String uri = track.uri;
            boolean trackSame = track.isSameAs(currentTrack);
            if (this.activity.audioCacheService.contains(uri)) {
              CacheItem item = this.activity.audioCacheService.getItem(uri);
              // Available with caching off or the file gone becomes unavailable; DOWNLOADED but
              // unavailable becomes available if the file exists, else resets to NONE. Example:
              // cache on, file present, DOWNLOADED, available false: setAvailable true and a
              // rebuild.
              if (item.available) {
                if (!((usingCache) && (this.activity.isCachedFileAvailable(item.fileName)))) {
                  this.activity.audioCacheService.setAvailable(uri, false);
                  rebuildRequired = true;
                }
              } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                if ((usingCache) && (this.activity.isCachedFileAvailable(item.fileName))) {
                  this.activity.audioCacheService.setAvailable(uri, true);
                } else {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                rebuildRequired = true;
              }

              CacheItem.CacheState state = item.state;
              // Queued tracks start downloading when auto-download is on; a PLAYING or STREAMING
              // mark on a track the service is not currently playing from this playlist becomes
              // STOPPED.
              if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                if ((track.isDownloadable()) && (!track.trackType.isLiveStream()))
                  this.activity.audioCacheService.download(track.uri, false);
              } else {
                if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                {
                  if ((!thisPlaylist) || (!trackSame))
                  {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    rebuildRequired = true;
                  }
                }
              }
            }
            // The service's current track gets STREAMING, PLAYING or PAUSED from the live service
            // state; a stopped service leaves its status unchanged.
            if ((thisPlaylist) && (trackSame)) {
              if (audioService.isPlaying()) {
                if (audioService.isStreaming())
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                else {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                }
                rebuildRequired = true;
              } else if (audioService.isPaused()) {
                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                rebuildRequired = true;
              }
            }
          }
        } else {
          // Without a service only file availability is reconciled; playback marks are left as
          // they are.
          int count = currentPlaylist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++) {
            AudioItem track = currentPlaylist.getItem(i);
            if (track == null) {
              continue;
            }
            String uri = track.uri;
            if (this.activity.audioCacheService.contains(uri)) {
              CacheItem item = this.activity.audioCacheService.getItem(uri);
              if (item.available) {
                if ((usingCache) && (this.activity.isCachedFileAvailable(item.fileName)))
                  continue;
                this.activity.audioCacheService.setAvailable(uri, false);
              } else {
                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if ((usingCache) && (this.activity.isCachedFileAvailable(item.fileName)))
                  this.activity.audioCacheService.setAvailable(uri, true);
                else
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
              }
              rebuildRequired = true;
            }
          }

        }

      }
      else if (this.activity.playlist != null) {
        AudioCacheService service = this.activity.audioCacheService;
      }
      return Boolean.valueOf(rebuildRequired);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object resultObject)
    {
      Boolean result = (Boolean)resultObject;
      // Runs on the main thread; the list is redrawn only when the task was not cancelled and some
      // record changed.
      if ((!isCancelled()) && (result.booleanValue()) && (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapt = this.activity.recyclerView.getAdapter();
        if (adapt != null)
          adapt.notifyDataSetChanged();
      }
    }
  }
}
