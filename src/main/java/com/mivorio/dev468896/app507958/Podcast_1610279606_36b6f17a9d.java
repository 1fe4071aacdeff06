/*
 * Runs one podcast screen: a RecyclerView list of episodes, transport buttons, per-episode context
 * menus and a track-info dialog. onCreate either asks the playlist manager service to load or
 * expand the episode list, or builds the list at once from resource arrays. onStart binds the
 * audio and cache services and registers local broadcast receivers, and onStop undoes both.
 * Broadcasts from the playlist manager swap in a new Playlist and refresh the adapter. Broadcasts
 * from the audio and cache services redraw rows, and a background CacheSyncTask reconciles cache
 * entries with files on disk. The playlist, audioService and audioCacheService fields are shared
 * by nearly every method and may each be null at any time.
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

import com.mivorio.dev468896.app507958.AudioService.PlaybackState;
import com.mivorio.dev468896.app507958.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. The adapter calls back into onItemClick and onCreateItemContextMenu with
 * row positions, and onContextItemSelected decodes the chosen entry.
 */
public class Podcast_1610279606_36b6f17a9d extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemLongClickListener, PlaylistAdapter2.AdapterContextListener,
    PlaylistAdapter2.ContextMenuListener {
  private AudioService audioService;
  /**
   * Set in onServiceConnected and cleared on disconnect or in onStop. It gates whether playTrack
   * has to bind again.
   */
  private boolean serviceBound = false;
  /**
   * Set before bindService returns, so a second onStart or playTrack does not bind again while the
   * connection is pending. onStop unbinds when either this flag or serviceBound is set.
   */
  private boolean serviceBindRequested = false;
  private AudioCacheService audioCacheService;
  /**
   * Together with cacheBindRequested, mirrors the two player flags for the cache service
   * connection.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Obtained in onCreate. It must be set before onStart registers receivers through it.
   */
  private LocalBroadcastManager localBroadcastManager;

  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Holds the sync task started most recently. onStop cancels this one.
   */
  private CacheSyncTask cacheTask;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only while the options menu contains the refresh action. showRefreshProgress and
   * hideRefreshProgress act on it.
   */
  private MenuItem refreshItem;
  /**
   * True when progress was asked for before the refresh menu item existed. onCreateOptionsMenu
   * reads it to show the progress late, and it survives recreation through the saved state.
   */
  private boolean progressRunning;
  /**
   * When true, the first service connection or adapter refresh starts track 0. onCreate resets it
   * to false.
   */
  private boolean resumePending;
  /**
   * Result of Playlist.isExpandable for this screen's resource arrays. It decides between
   * manager-driven loading and a locally built list, and whether onStop and onRestart save or
   * reload.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;

  private Playlist playlist;
  private CacheList dataSource;

  private Toast toast = null;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Last row position reported through onPositionChanged. A value of -1 is never stored.
   */
  private int lastPosition;

  /**
   * These flags gate which context menu groups and options entries appear and act. The three sound
   * flags guard groups 1 to 3, and contextMenuShare guards group 4.
   */
  private boolean ringtoneAsSound = false;
  private boolean notificationAsSound = false;
  private boolean alarmAsSound = false;
  private boolean contextMenuShare = true;
  private boolean shareActionEnabled = true;

  /**
   * Handles binding to AudioService: it adopts or hands over the playlist and then performs any
   * pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceReference, which is cast back to
      // AudioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service holds no tracks, it takes this screen's playlist. Otherwise the screen
        // adopts the service's own object when both describe the same list, so the current index
        // and playback state are shared instead of copied.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        } else {
          if (playlist.isSameAs(servicePlaylist)) {
            // From here on, the activity and the service mutate the same Playlist instance, and
            // the adapter is pointed at it too.
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(true);

            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // Reruns the cache sync now that the playing item can be compared. Cache states such as
        // PLAYING or STREAMING depend on it.
        startCacheSyncTask();

        // An explicit track from the launching intent wins over resumePending. Both are cleared so
        // that a later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          resumePending = false;
        } else if (resumePending) {
          playTrack(0);
          resumePending = false;
        }
      }

      // Rebuilds the menu, since goto_current_track visibility depends on audioService being set.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Handles binding to AudioCacheService. It selects this screen's cache file, attaches the cache
   * to the adapter and starts a sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // Calls mergeAndDelete with the shared cache file name, then switchTo with this screen's
      // file. onStart repeats the same pair when the service is already bound.
      audioCacheService.mergeAndDelete("audio_cache.dat");
      audioCacheService.switchTo("Podcast_1610279606_36b6f17a9d_cache.dat");

      if (audioService != null && playlist != null) {
        if (playlist.isSameAs(audioService.getPlaylist())) {
          audioService.setActive(true);
        }
      }

      // The adapter reads per-item cache state from the service to draw each row.
      PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheList(audioCacheService);
      }

      startCacheSyncTask();
    }

    // Detaches the cache list from the adapter, so rows stop reading from a service that is gone.
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;

      dataSource = null;

      PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheList((CacheList) null);
      }
    }
  };

  /**
   * Walks the playlist off the main thread and fixes cache entries whose flags disagree with the
   * files on disk or with what the audio service is doing. It returns true when any entry was
   * written, which makes onPostExecute redraw the list.
   */
  final class CacheSyncTask extends
      AsyncTask<Void, Void, Boolean> {
    public CacheSyncTask() {
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // Reads the field once, so the loop keeps using the same service reference even if onStop
      // clears the field meanwhile.
      final AudioCacheService audioCacheService = Podcast_1610279606_36b6f17a9d.this.audioCacheService;
      boolean changed = false;

      if (playlist != null && audioCacheService != null) {
        // With caching disabled, allowCache makes every file check false. Entries marked available
        // are then turned unavailable, and DOWNLOADED entries fall back to NONE.
        boolean allowCache = CacheSettings.isCacheEnabled();
        boolean allowQueue = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another list, an empty placeholder item stands in, so the
          // per-item playing comparison works without a null check.
          AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

          // The loop checks isCancelled on every step, so onStop's cancel ends it between items.
          for (int i = 0, trackCount = playlist.size(); i < trackCount && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item == null) continue;

            String audioUri = item.uri;
            boolean isPlayingItem = item.isSameAs(playingItem);

            // Example: an entry marked available whose file was removed is set unavailable. A
            // DOWNLOADED entry that is not marked available becomes available if its file exists,
            // or is reset to NONE if it does not.
            if (audioCacheService.contains(audioUri)) {
              CacheItem cacheItem = audioCacheService.getItem(audioUri);
              if (cacheItem.available) {
                boolean cacheFileExists = allowCache && cacheFileExists(cacheItem.fileName);

                if (!cacheFileExists) {
                  audioCacheService.setAvailable(audioUri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheState.DOWNLOADED) {
                boolean cacheFileExists = allowCache && cacheFileExists(cacheItem.fileName);

                if (cacheFileExists) {
                  audioCacheService.setAvailable(audioUri, true);
                } else {
                  audioCacheService.setStatus(audioUri, CacheState.NONE);
                }

                /* Either way, the state was changed. */
                changed = true;
              }

              CacheState state = cacheItem.state;

              // Queued entries start downloading only when auto-download is on, and only for
              // remote items that are not live streams.
              if (allowQueue && state == CacheState.QUEUED) {
                if (item.isRemote() && !item.trackType.isLiveStream()) {
                  audioCacheService.download(item.uri, false);
                }
              } else if (state == CacheState.PLAYING ||
                  state == CacheState.STREAMING) {
                if (!samePlaylist || !isPlayingItem) {
                  /* Not the item the service is playing. */
                  audioCacheService.setStatus(audioUri, CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // The entry of the item now playing is set from the service state. Playing while
            // streaming gives STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED.
            // Any other state skips the write.
            if (samePlaylist && isPlayingItem) {
              CacheState newState;

              if (audioService.isPlaying()) {
                if (audioService.isStreaming()) {
                  newState = CacheState.STREAMING;
                } else {
                  newState = CacheState.PLAYING;
                }
              } else if (audioService.isPaused()) {
                newState = CacheState.PAUSED;
              } else {
                continue;
              }

              audioCacheService.setStatus(audioUri, newState);
              changed = true;
            }
          }
        } else {
          // Without an audio service there is no playing item to mark, so only the file-existence
          // checks run.
          for (int i = 0, trackCount = playlist.size(); i < trackCount && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item == null) continue;

            String audioUri = item.uri;

            if (audioCacheService.contains(audioUri)) {
              CacheItem cacheItem = audioCacheService.getItem(audioUri);
              if (cacheItem.available) {
                boolean cacheFileExists = allowCache && cacheFileExists(cacheItem.fileName);

                // A still-present file needs no write, and continue skips setting the changed
                // flag.
                if (cacheFileExists) {
                  continue;
                }

                audioCacheService.setAvailable(audioUri, false);
              } else if (cacheItem.state == CacheState.DOWNLOADED) {
                boolean cacheFileExists = allowCache && cacheFileExists(cacheItem.fileName);

                if (cacheFileExists) {
                  audioCacheService.setAvailable(audioUri, true);
                } else {
                  audioCacheService.setStatus(audioUri, CacheState.NONE);
                }
              } else {
                continue;
              }

              /* Either way, the state was changed. */
              changed = true;
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService cacheService = audioCacheService;
      }
      return changed;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // A cancelled task never touches the view, and only a run that changed something causes a
      // redraw.
      if (!isCancelled() && result) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Starts a fresh sync each time it is called, from service connections and the cache LOADED
   * broadcast.
   */
  private void startCacheSyncTask() {
    cacheTask = new CacheSyncTask();
    if (cacheTask != null) {
      cacheTask.execute();
    }
  }

  /**
   * False for no service or for a null or empty name. Otherwise the service resolves the name to a
   * full path, and java.io.File checks that path.
   */
  private boolean cacheFileExists(String fileName) {
    AudioCacheService cacheService = audioCacheService;
    return cacheService != null &&
        fileName != null &&
        fileName.length() > 0 &&
        new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (-1). When a playlist
   * exists, it also stores the playback state name and the current index. Preferences are private
   * to this activity.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (position == -1) {
        position = 0;
      }

      SharedPreferences settings = getPreferences(0);

      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();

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
   * Reads back the row saved by saveListPosition, defaulting to 0, and scrolls there.
   * refreshAdapter calls it after each adapter update.
   */
  private void restoreListPosition() {
    SharedPreferences settings = getPreferences(0);

    if (settings != null) {
      int position = settings.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * The mode starts as SEQUENTIAL, and that value is what expandPlaylist, the playlist builder and
   * the manager receiver apply to new playlists.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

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
   * Repeat mode applied to every playlist loaded or expanded through the manager broadcasts.
   */
  private static Playlist.RepeatMode getRepeatModeSetting() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Applies the mode to the service and the local playlist, then stores its enum name under
   * REPEAT_MODE in a named preferences file. A non-empty toastString is shown through one reused
   * Toast, so repeated taps replace the text instead of queueing toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String toastString) {
    if (audioService != null) {
      audioService.setRepeatMode(repeat);
    }

    if (playlist != null) {
      playlist.repeatMode = repeat;
    }

    SharedPreferences settings = getSharedPreferences(
        "com.mivorio.dev468896.app507958.SoundBoardActivity", 0);

    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeat.name());
        editor.commit();
      }
    }

    if (toastString != null && toastString.length() > 0) {
      if (toastString != null && toastString.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
          toast.setText(toastString);
          toast.show();
        }
      }
    }
  }

  /**
   * True only when Environment reports MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Maps the sound type codes 1, 2 and 4 to their label strings. Any other code throws
   * IllegalArgumentException, so callers must pass one of these three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;

    switch (ringtoneType) {
      case 1:
        resId = R.string.ringtone;
        break;

      case 2:
        resId = R.string.notification_sound;
        break;

      case 4:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(resId);
  }

  /**
   * If the menu item exists, it expands its action view and clears the pending flag. Otherwise it
   * marks the progress as pending for onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressRunning = false;
    } else {
      progressRunning = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    progressRunning = false;
  }

  /**
   * Creates the adapter on first use and updates its playlist and cache list afterwards. It then
   * restores the scroll row and handles a pending auto-play or resume.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1610279606_36b6f17a9d));
    } else {
      PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheList(audioCacheService);
        }
      }
    }

    // The saved row is restored after the adapter has its data, so the scroll target exists.
    restoreListPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        // Starts playback only when the service is stopped, or paused on a different playlist.
        // Playback of this same list is never interrupted. autoPlayTrack is cleared whether or not
        // it played.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else {
        // With no explicit track and no resume pending, nothing else is needed, and resumePending
        // stays as it is.
        if (!resumePending) {
          return;
        }

        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() ||
            (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }

      resumePending = false;
    }
  }

  /**
   * The index refers to adapter positions. The method sets it as current, resolves the item
   * through the adapter, and hands the playlist to the service. It then sends the service a PLAY
   * intent carrying the index and, when the cache has a saved progress of 0 or more, a seek
   * position. It binds if the service is not bound yet. recyclerView must be set, which onCreate
   * does.
   */
  private void playTrack(int filteredIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(filteredIndex);
    }

    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(filteredIndex);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);

      Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", filteredIndex);

      if (audioCacheService != null) {
        // The cache keeps a per-uri playback position. A negative value means no seek extra is
        // added, so playback starts from the beginning.
        int seekPosition = audioCacheService.getProgress(item.uri);

        if (seekPosition >= 0) {
          intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", seekPosition);
        }
      }

      startService(intent);

      // Dropping the cached view reference makes setTrackTitle look the view up again.
      trackTitleView = null;

      if (!serviceBound) {
        serviceBindRequested = true;
        // Binding with the same PLAY intent lets playerConnection adopt the playlist once the
        // service is up.
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks, in order, for mounted external storage, a playlist, a valid index, an item that is not
   * a live stream, and phone hardware when the type is 1. Each failed check shows its own toast
   * and stops. On success, SetRingtoneService receives the item, the playlist folder and the type
   * code.
   */
  private void setTrackAsSound(final int filteredItemIndex, final int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(filteredItemIndex)) {
          item = playlist.getItem(filteredItemIndex);
        }

        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }

          Intent setRingtone = new Intent(this, SetRingtoneService.class);
          setRingtone.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_ITEM", item);
          setRingtone.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtone.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(setRingtone);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks up the time view lazily and caches it, so later calls skip findViewById.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Dispatches the transport buttons by view id. Each one acts only when the needed service or
   * playlist is present.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();

      // Play sends the playlist's current index, or 0 without a playlist, along with player type
      // 2.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;

          Intent intent = new Intent(audioService.getActionPlay(), null, this,
              audioService.getClass());
          intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);

          startService(intent);
          getEventName();
          getString(R.string.Podcast_1610279606_36b6f17a9d_activity_title);
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getActionPause(), null, this,
              audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getActionStop(), null, this,
              audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // When the service plays this list, it handles the rewind. Otherwise only the local
        // current index moves back and the rows are redrawn.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getActionRewind(), null, this,
              audioService.getClass());
          startService(intent);
          return;
        }

        if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        // Next mirrors prev: the service skips when it plays this list, and otherwise the playlist
        // advances in MANUAL mode.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getActionSkip(), null, this,
              audioService.getClass());
          startService(intent);
          return;
        }

        if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode currentShuffle = getPlaybackOrder();
        Playlist.ShuffleMode newShuffle = (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) ?
            Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
        int stringId = (newShuffle == Playlist.ShuffleMode.SHUFFLE) ?
            R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;

        getString(stringId);
      } else if (viewId == R.id.indicator_repeat) {
        // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
        // playlist's mode or the default when it has none. Each step is persisted and announced by
        // setRepeatMode.
        Playlist.RepeatMode currentRepeat = (playlist != null && playlist.repeatMode != null) ?
            playlist.repeatMode : getRepeatModeSetting();
        Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;

        switch (currentRepeat) {
          case OFF: {
            String toastString = getString(R.string.repeating_current_song);

            newRepeat = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(newRepeat, toastString);
            break;
          }

          case ONE_TRACK: {
            String toastString = getString(R.string.repeating_all_songs);

            newRepeat = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(newRepeat, toastString);
            break;
          }

          case ALL_TRACKS: {
            String toastString = getString(R.string.repeat_is_off);

            newRepeat = Playlist.RepeatMode.OFF;
            setRepeatMode(newRepeat, toastString);
            break;
          }

          default:
            break;
        }
      }
    }
  }

  /**
   * Negative positions are ignored. The Playlist is not put into the intent; it is handed to the
   * episode screen through the manager's static current playlist. The launch passes through
   * AdManager.showInterstitial, which receives an ActivityLauncher wrapping the intent.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) return;

    Intent intent = new Intent(this, Podcast_1610279606_36b6f17a9d_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);

    Podcast_1610279606_36b6f17a9d_PlaylistManager.setCurrentPlaylist(playlist);
    AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  @Override
  protected final void onPositionChanged(int position, int trackIndex) {
    if (position != -1) {
      lastPosition = position;
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony. Otherwise, PHONE_TYPE_NONE means there
   * is no phone radio.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony == null) {
      return true;
    }

    return (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id,
   * the manager's prefs name and an optional title. It also attaches a PendingIntent that starts
   * the manager's load of this screen's playlist file.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String loadingTitle) {
    Intent playTrack = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null,
        context, AudioService.class);

    playTrack.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
    playTrack.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);

    if (playlist != null) {
      playTrack.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_ID", playlist.id);
    }

    playTrack.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast_1610279606_36b6f17a9d_PlaylistManager.getPrefsName());

    if (loadingTitle != null && !loadingTitle.isEmpty()) {
      playTrack.putExtra("com.mivorio.dev468896.app507958.extra.TITLE", loadingTitle);
    }

    Intent loadPlaylist = Podcast_1610279606_36b6f17a9d_PlaylistManager.createLoadIntent(context,
        "Podcast_1610279606_36b6f17a9d_playlist.json");

    // RequestCodes.next supplies a fresh request code, so each load PendingIntent is a distinct
    // entry. Under the platform's matching rules, an equal intent with an equal code and flags 0
    // would reuse an existing one.
    PendingIntent pending = PendingIntent.getService(context,
        RequestCodes.next(), loadPlaylist,
        0);
    playTrack.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_LOAD_INTENT", pending);

    return playTrack;
  }

  /**
   * Wraps createPlayIntent in a service PendingIntent under the caller's requestId. The
   * download-and-play action gives it to the cache, which plays the track once the download is
   * done.
   */
  static PendingIntent createPlayPendingIntent(
      Context context,
      Playlist playlist,
      int trackIndex,
      String loadingTitle,
      int requestId) {
    Intent playTrack = createPlayIntent(context, playlist, trackIndex, loadingTitle);
    return PendingIntent.getService(context, requestId, playTrack,
        0);
  }

  private static String getEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Each entry's group id names the action and its item id carries the row position, which
   * onContextItemSelected decodes. Nothing is added for an invalid position or a missing playlist,
   * and cache-related entries appear only while the cache service is bound.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (audioCacheService != null) {
      // This branch covers remote items that are not local files and are not yet available in the
      // cache.
      if (item != null && item.isRemote() &&
          !item.isLocalFile() && !audioCacheService.isAvailable(item.uri)) {
        if (cacheEnabled) {
          boolean canDownload = canDownloadNow(item.uri);

          if (canDownload) {
            CacheState state = audioCacheService.getStatus(item.uri);

            // Download-and-play is left out while the item is streaming. Plain download is still
            // offered whenever canDownloadNow allows it.
            if (state != CacheState.STREAMING) {
              menu.add(11, position, Menu.NONE,
                  R.string.audio_context_menu_download_and_play);
            }

            menu.add(12, position, Menu.NONE,
                R.string.audio_context_menu_download);
          }
        }

        boolean isDownloading = false;
        String uri = item.uri;

        if (audioCacheService != null) {
          CacheState state = audioCacheService.getStatus(uri);

          if (state == CacheState.DOWNLOADING) {
            isDownloading = true;
          }
        }

        // Cancel is offered only while the cache reports DOWNLOADING for this uri.
        if (isDownloading) {
          menu.add(13, position, Menu.NONE,
              R.string.audio_context_menu_cancel_download);
        }

        boolean canStream = canStreamNow(item.uri);

        if (canStream) {
          menu.add(14, position, Menu.NONE,
              R.string.audio_context_menu_stream);
        }

        // myTrack is true only when the service holds this list and the position is its current
        // index.
        boolean myTrack = false;

        if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
          if (playlist.isCurrentIndex(position)) {
            myTrack = true;
          }
        }

        if (myTrack && audioService.isPlaying()) {
          menu.add(16, position, Menu.NONE,
              R.string.audio_context_menu_pause);
        }

        // For the playing track, stop is offered while the service plays or is paused, and rewind
        // when the service position is above 0. Other tracks get rewind only when the cache holds
        // a saved progress above 0.
        if (myTrack && (audioService.isPlaying() || audioService.isPaused())) {
          menu.add(17, position, Menu.NONE,
              R.string.audio_context_menu_stop);
          if (audioService != null && audioService.getPosition() > 0) {
            menu.add(18, position, Menu.NONE,
                R.string.audio_context_menu_rewind);
          }
        } else {
          int seekPosition = audioCacheService.getProgress(item.uri);

          if (seekPosition > 0) {
            menu.add(18, position, Menu.NONE,
                R.string.audio_context_menu_rewind);
          }
        }
      } else {
        // This branch covers local or already-cached items. Here the choices follow the playlist's
        // own playbackState rather than querying the service.
        boolean myTrack = false;

        if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
          if (playlist.isCurrentIndex(position)) {
            myTrack = true;
          }
        }

        PlaybackState state = playlist.playbackState;

        // Play is offered unless this row is the current track and the state is Playing.
        if (!myTrack || state != PlaybackState.Playing) {
          menu.add(15, position, Menu.NONE,
              R.string.audio_context_menu_play);
        }

        if (myTrack) {
          if (state == PlaybackState.Playing ||
              state == PlaybackState.Preparing) {
            menu.add(16, position, Menu.NONE,
                R.string.audio_context_menu_pause);
          }

          if (state != PlaybackState.Stopped) {
            menu.add(17, position, Menu.NONE,
                R.string.audio_context_menu_stop);
          }
          if (audioService != null && audioService.getPosition() > 0) {
            menu.add(18, position, Menu.NONE,
                R.string.audio_context_menu_rewind);
          }
        } else {
          int seekPosition = audioCacheService.getProgress(item.uri);

          if (seekPosition > 0) {
            menu.add(18, position, Menu.NONE,
                R.string.audio_context_menu_rewind);
          }
        }

        // Delete is offered only when the cache reports the item as available.
        if (item != null && audioCacheService.isAvailable(item.uri)) {
          menu.add(19, position, Menu.NONE,
              R.string.audio_context_menu_delete);
        }
      }
    }

    if (contextMenuShare) {
      menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  /**
   * Download is refused while the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. For example,
   * NONE or STOPPED allow it, and a missing service returns false.
   */
  private boolean canDownloadNow(String uri) {
    if (audioCacheService == null) {
      return false;
    }

    CacheState state = audioCacheService.getStatus(uri);

    return (state != CacheState.QUEUED &&
        state != CacheState.DOWNLOADING &&
        state != CacheState.DOWNLOADED &&
        state != CacheState.PLAYING);
  }

  /**
   * Streaming is refused while the item is STREAMING, DOWNLOADING, DOWNLOADED or PLAYING, so a
   * QUEUED or PAUSED item can still be streamed.
   */
  private boolean canStreamNow(String uri) {
    if (audioCacheService == null) {
      return false;
    }

    CacheState state = audioCacheService.getStatus(uri);

    return (state != CacheState.STREAMING &&
        state != CacheState.DOWNLOADING &&
        state != CacheState.DOWNLOADED &&
        state != CacheState.PLAYING);
  }

  /**
   * Ids passed to showDialog. onCreateDialog builds the matching dialog, and onPrepareDialog fills
   * it each time it is shown.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * Texts shown in the track-info dialog. They are saved and restored with the instance state, so
   * the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is non-null while a fetch is pending and is saved, so
   * onCreate can tell that a fetch was in progress.
   */
  AudioItem trackInfoItem;
  InfoTask trackInfoTask;
  /**
   * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
   * reapplied when the dialog is prepared.
   */
  int infoScrollY;

  /**
   * Reverses the encoding used in onCreateItemContextMenu: getItemId is the row position and
   * getGroupId selects the action. Id -1, or an unknown group, is passed to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
    int position = aItem.getItemId();

    if (position == -1) {
      return super.onContextItemSelected(aItem);
    }

    Intent intent = null;
    switch (aItem.getGroupId()) {
      // Group 6 stores the item and opens the progress dialog. onPrepareDialog then starts the
      // fetch for trackInfoItem.
      case 6:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);

          if (item != null) {
            trackInfoItem = item;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }
        return true;
      // Shares the item's label as plain text. If buildTrackLabel returns an empty string, an
      // app-name "listening to" line is used instead. Failures show a toast.
      case 4:
        if (contextMenuShare) {
          String toastString = null;

          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              String text = buildTrackLabel(item);
              if (text.length() == 0) {
                text = getString(R.string.listening_to,
                    AppUtils.getAppName(this, themeId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              toastString = getString(R.string.error_could_not_get_selected_item);
            }
          } else {
            toastString = getString(R.string.error_no_playlist);
          }

          if (intent != null) {
            startActivity(intent);
          } else if (toastString != null && toastString.length() > 0) {
            Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
          }
        }

        return true;
      // Groups 1 to 3 first make sure the app may write system settings, then go on to the storage
      // permission and the actual set.
      case 1:
        if (ringtoneAsSound) {
          if (canWriteSettings()) {
            requestRingtonePermission(1, position);
          } else {
            requestSettingsPermission(1, position);
          }
        }

        return true;
      case 2:
        if (notificationAsSound) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, position);
          } else {
            requestSettingsPermission(2, position);
          }
        }

        return true;
      case 3:
        if (alarmAsSound) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, position);
          } else {
            requestSettingsPermission(3, position);
          }
        }

        return true;
      // Download-and-play hands the cache a PendingIntent that plays this position afterwards. If
      // the cache service is not bound, the same request goes out as a DOWNLOAD intent with the
      // autoplay extras.
      case 11:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);

          if (item != null && item.isRemote() &&
              !item.trackType.isLiveStream()) {
            int reqCode = RequestCodes.next();
            PendingIntent pendingIntent =
                createPlayPendingIntent(this, playlist, position,
                    item.title, reqCode);

            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(item.uri, false, true, pendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }

              getEventName();
              getString(R.string.Podcast_1610279606_36b6f17a9d_activity_title);
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;
      // Plain download for remote items that are not live streams. The intent fallback sets
      // AUTOPLAY to false and carries no play intent.
      case 12:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);

          if (item != null && item.isRemote() &&
              !item.trackType.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(item.uri, false);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }

        return true;
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(position);

          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }

        return true;
      // Delete goes straight to the bound cache, or to a DELETE intent when the cache service is
      // not bound.
      case 19:
        if (playlist != null) {
          AudioItem item = playlist.getItem(position);

          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(item.uri);
            } else {
              Intent deleteIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item.uri);
              startService(deleteIntent);
            }
          }
        }

        return true;
      case 14:
      // Stream and play share one path, and playTrack decides whether the audio comes from the
      // cache or the network.
      case 15:
        playTrack(position);
        getEventName();
        getString(R.string.Podcast_1610279606_36b6f17a9d_activity_title);
        return true;
      case 16:
        // Pause and stop act only when the service holds this list and the row is its current
        // track. Other rows are ignored but the event still counts as handled.
        if (audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()))) {
          if (playlist.isCurrentIndex(position)) {
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent pauseIntent = new Intent(audioService.getActionPause(), null,
                this, audioService.getClass());
            startService(pauseIntent);
          }
        }

        return true;
      case 17:
        if (audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()))) {
          if (playlist.isCurrentIndex(position)) {
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent stopIntent = new Intent(audioService.getActionStop(), null,
                this, audioService.getClass());
            startService(stopIntent);
          }
        }

        return true;
      // For the current track, rewinding seeks the service to 0 and clears the saved progress. For
      // any other row, only the saved progress is set to 0. The rows are redrawn only when one of
      // these happened.
      case 18:
        if (audioService != null && playlist != null) {
          boolean rewound = false;

          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
            }
            rewound = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            rewound = true;
          }

          if (rewound) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }

        return true;
    }

    return super.onContextItemSelected(aItem);
  }

  /**
   * Below API 23 there is no runtime check for writing system settings, so it reports true.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
  }

  /**
   * Request code that links the system write-settings screen back to onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Remembers which sound type and row are waiting, then asks for confirmation. OK opens the
   * system write-settings screen for this package. Cancel, dismiss or any other button clears the
   * pending pair.
   */
  private void requestSettingsPermission(int requestType, int filteredItemIndex) {
    pendingRequestType = requestType;
    pendingItemIndex = filteredItemIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev468896.app507958"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestType = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingItemIndex = -1;
          }
        });
  }

  /**
   * Back from the write-settings screen: if the permission was granted and a request is pending,
   * the flow continues to the storage permission step. Otherwise the pending pair is cleared.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingRequestType != -1 && pendingItemIndex != -1) {
            requestRingtonePermission(pendingRequestType, pendingItemIndex);
          }
        } else {
          pendingRequestType = -1;
          pendingItemIndex = -1;
        }

        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Both buttons report to okListener, which is why each listener tells the buttons apart through
   * the which argument.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener okListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * -1 in either field means no sound request is pending.
   */
  private int pendingRequestType = -1;
  private int pendingItemIndex = -1;

  /**
   * The storage permission request uses the sound type (1 to 3) as its request code, so
   * onRequestPermissionsResult can switch on it. When a rationale is due, a confirm dialog comes
   * first. Once the permission is held, the sound is set at once and the pending pair is cleared.
   */
  private void requestRingtonePermission(int requestType, int filteredItemIndex) {
    pendingRequestType = requestType;
    pendingItemIndex = filteredItemIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Podcast_1610279606_36b6f17a9d.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestType);
      }

      return;
    }

    /* Request types 1, 2 and 3 map to ringtone, notification and alarm sounds. */
    switch (requestType) {
      case 1:
        setTrackAsSound(filteredItemIndex, 1);
        break;

      case 2:
        setTrackAsSound(filteredItemIndex, 2);
        break;

      case 3:
        // Type 3 is passed on as code 4, the code getRingtoneTypeName expects for the alarm label.
        setTrackAsSound(filteredItemIndex, 4);
        break;

      default:
        break;
    }

    pendingRequestType = -1;
    pendingItemIndex = -1;
  }

  /**
   * Uses the row saved in pendingItemIndex, since the permission result carries only the request
   * code. The pending pair is cleared after every result, including codes passed to the base
   * class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingItemIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingItemIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingItemIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestType = -1;
    pendingItemIndex = -1;
  }

  /**
   * The manager receives this screen's playlist file name and an age limit in milliseconds.
   * onCreate passes 86,400,000 (24 hours) or 0, and the answer arrives as a LOADED or NOT_LOADED
   * broadcast.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.action.LOAD", null,
        this, Podcast_1610279606_36b6f17a9d_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME",
        "Podcast_1610279606_36b6f17a9d_playlist.json");
    loadIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);

    startService(loadIntent);
  }

  /**
   * Sets an empty playlist with this screen's id and modes as the manager's current one. It then
   * asks the manager to fill it from the four resource arrays and save it to the playlist file.
   * Refresh progress stays visible until an EXPANDED or ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast_1610279606_36b6f17a9d_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Podcast_1610279606_36b6f17a9d/podcast_playlist_11";
    builder.expandMode = Playlist.ExpandMode.MANUAL;
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.itemClassName = "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d_Episode";

    Podcast_1610279606_36b6f17a9d_PlaylistManager.setCurrentPlaylist(builder.build());

    expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast_1610279606_36b6f17a9d_track_files);
    expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast_1610279606_36b6f17a9d_track_titles);
    expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast_1610279606_36b6f17a9d_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast_1610279606_36b6f17a9d_track_types);
    expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME",
        "Podcast_1610279606_36b6f17a9d_playlist.json");
    expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

    startService(expandIntent);

    showRefreshProgress();
  }

  /**
   * The save intent carries only the file name. The manager reads the playlist from its static
   * current slot, so that slot must be set before the service starts.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.action.SAVE", null,
        this, Podcast_1610279606_36b6f17a9d_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME",
        "Podcast_1610279606_36b6f17a9d_playlist.json");

    Podcast_1610279606_36b6f17a9d_PlaylistManager.setCurrentPlaylist(playlist);

    startService(saveIntent);
  }

  /* Hands the loaded playlist to the audio service, keeping the current track and state. */
  private void refreshPlaylistLinks(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist. When the service holds no playlist, the
    // new one is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {

        // The current index is carried over only when the service holds a different object that
        // still describes the same list. If that list describes another one, the method returns
        // before handing anything over.
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();

          // If the service's index is -1 or no longer points at the item it plays, the index is
          // searched in the new list, first by item and then by uri. Example: the service plays an
          // item at index 3 in its old list, and the new list has it at 5, so index becomes 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
              index = newPlaylist.indexOf(item);

              if (index == -1) {
                index = newPlaylist.indexOf(item.uri);
              }
            } else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The playback state follows the service, so rows and menus in the new list show the right
        // play or pause choices.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Volatile, since info tasks may finish off the main thread. isNewHtml compares uris with it,
   * and it is saved under LastBad7Html.
   */
  volatile String lastBadHtml;

  /**
   * True for any non-null value that differs from lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * statusText keeps the title so onSaveInstanceState can store it and onCreate can show it again.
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
   * Info task callbacks call this. The task references are cleared at once, so cancelling the
   * progress dialog no longer targets a finished task. The dialog work is then posted to the
   * main-thread handler.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS);

          String desc;

          // StreamMetadata.empty() is compared by identity as a marker for no metadata. With no
          // metadata the dialog shows only the title and the item description.
          if (metadata != null && metadata != StreamMetadata.empty()) {
            desc = "";

            String lineSeparator = System.getProperty("line.separator");

            // A non-empty stream title is placed under the item title, separated by two system
            // line separators.
            if (metadata.getStreamTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
            } else {
              trackInfoTitle = item.title;
            }

            // Builds the stream section line by line: the online or offline status, the current
            // and unique listeners, the peak, the maximum and the bitrate.
            desc += getString((metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            desc += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
            desc += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
            desc += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
            desc += getString(R.string.metadata_bitrate, metadata.bitrate);
          } else {
            trackInfoTitle = item.title;
            desc = "";
          }

          trackInfoShoutcast = desc;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // Fresh info always opens scrolled to the top.
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  private View infoView;

  /**
   * Built once per dialog id by the managed-dialog mechanism. onPrepareDialog fills the contents
   * on each showing.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the inflated views.
        infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

      case DIALOG_TRACK_INFO_PROGRESS: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog cancels any running fetch, drops the item and removes the
        // dialog, so it is rebuilt cleanly next time.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;

              removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    switch (id) {
      case DIALOG_TRACK_INFO_PROGRESS:
        // Picks the fetch to run for the pending item: StreamInfoTask for live streams,
        // AssetInfoTask for bundled assets and FileInfoTask for anything else. Each reports back
        // through showTrackInfo.
        final AudioItem item = trackInfoItem;

        if (item != null) {
          if (item.trackType.isLiveStream()) {
            String uri = item.uri;

            // For a live stream uri equal to lastBadHtml, no fetch starts and the dialog gets
            // empty metadata at once.
            if (isNewHtml(uri)) {
              trackInfoItem = item;
              StreamInfoTask streamTask = new StreamInfoTask(new InfoTask.Callback() {
                @Override
                public void onInfoReady(StreamMetadata metadata) {
                  showTrackInfo(item, metadata);
                }
              });
              trackInfoTask = streamTask;
              streamTask.execute(new String[]{uri});
            } else {
              showTrackInfo(item, StreamMetadata.empty());
            }
          } else {
            trackInfoItem = item;
            InfoTask.Callback callback = new InfoTask.Callback() {
              @Override
              public void onInfoReady(StreamMetadata metadata) {
                showTrackInfo(item, metadata);
              }
            };

            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              trackInfoTask = assetTask;

              try {
                String assetFilename = item.uri;
                String folderName = playlist.folder;

                // The playlist folder prefixes asset names. For example, folder "shows" and uri
                // "ep1.mp3" open the asset "shows/ep1.mp3".
                if (folderName != null && !"".equals(folderName)) {
                  assetFilename = folderName + "/" + assetFilename;
                }

                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;

                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, StreamMetadata.empty());
                    }
                  });
                }
              }
            } else {
              FileInfoTask remoteTask = new FileInfoTask(callback);
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // No pending item means nothing to fetch, so the progress dialog is removed on the next
          // loop pass.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            });
          }
        }
        break;

      case DIALOG_TRACK_INFO:
        // Fills the info dialog only while showingTrackInfo is set. Each section's heading,
        // divider line and text appear only when that text is non-empty, and are GONE otherwise.
        if (showingTrackInfo && infoView != null) {
          TextView title = (TextView) infoView.findViewById(R.id.title_text);
          if (title != null) {
            String t = null;

            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              t = trackInfoTitle;
            } else {
              t = getString(R.string.track_has_no_title);
            }

            title.setText(t);
          }


          View artistHeading = infoView.findViewById(R.id.artist_heading);
          View artistLine = infoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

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

          View albumHeading = infoView.findViewById(R.id.album_heading);
          View albumLine = infoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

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

          View yearHeading = infoView.findViewById(R.id.year_heading);
          View yearLine = infoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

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
          View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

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
          View descriptionHeading = infoView.findViewById(R.id.description_heading);
          View descriptionLine = infoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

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

              // The scroll is posted so it runs after layout, once the description text has its
              // height.
              final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, infoScrollY);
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
  }

  /**
   * Returns the "listening to" string with the title, any album, artist and formatted date in
   * parentheses, and then the uri. Example: title "Intro" with artist "Host", no album or year,
   * and uri "a.mp3" gives "Intro (Host) a.mp3" inside the string. Without a title only the uri is
   * used, and a null item yields the string wrapped around an empty text.
   */
  private String buildTrackLabel(AudioItem item) {
    String text = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.date;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        String postfix = "";

        if (hasAlbum || hasArtist || hasYear) {
          postfix = title;
          postfix += " (";

          if (hasAlbum) {
            postfix += album;
            if (hasArtist) {
              postfix += ", ";
              postfix += artist;
            }
            if (hasYear) {
              // DateParser turns the item's date text into a Date. DateUtils then formats it as a
              // short abbreviated date for the device locale.
              Date date = DateParser.parse(year);

              postfix += ", ";
              postfix += DateUtils.formatDateTime(this,
                  date.getTime(),
                  DateUtils.FORMAT_SHOW_DATE |
                      DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasArtist) {
            postfix += artist;
            if (hasYear) {
              Date date = DateParser.parse(year);

              postfix += ", ";
              postfix += DateUtils.formatDateTime(this,
                  date.getTime(),
                  DateUtils.FORMAT_SHOW_DATE |
                      DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasYear) {
            Date date = DateParser.parse(year);

            postfix += DateUtils.formatDateTime(this,
                date.getTime(),
                DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_ABBREV_ALL);
          }

          postfix += ")";
        } else {
          postfix = title;
        }

        if (postfix.length() > 0) {
          text += postfix;
        }

        if (text.length() > 0) {
          text += " ";
        }

        text += item.uri;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text += item.uri;
        }
      }
    }

    text = getString(R.string.listening_to, text);
    return text;
  }

  /**
   * Share is shown as an action when enabled and removed otherwise. Refresh is kept only when
   * refreshNeeded is set, and a progress request made earlier is shown now that its item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu, true);
  }

  /**
   * goto_current_track is visible only when the service holds this list and the list has a current
   * index other than -1.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);

    if (gotoTrack != null) {
      boolean canGo = false;

      if (playlist != null && audioService != null) {
        canGo = playlist.isSameAs(audioService.getPlaylist());

        if (canGo) {
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack == -1) {
            canGo = false;
          }
        }
      }

      gotoTrack.setVisible(canGo);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * True from when the info dialog is shown until OK or cancel. It is saved across recreation and
   * makes onCreate load the playlist with age limit 0.
   */
  boolean showingTrackInfo;
  /**
   * True when the playlist can be expanded, which keeps the refresh action in the menu.
   */
  private boolean refreshNeeded;

  /**
   * Returns true for entries handled here and otherwise defers to the base class. Repeat entries
   * count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.preferences: {
        handled = true;

        Intent settingsIntent = new Intent(this, PodcastPreferences.class);
        startActivity(settingsIntent);
        break;
      }

      case R.id.goto_current_track: {
        int currentTrack = -1;
        boolean canGo = false;

        if (playlist != null && audioService != null) {
          canGo = playlist.isSameAs(audioService.getPlaylist());
          currentTrack = playlist.getCurrentIndex();
        }

        // Opens the episode screen at the playing track, handing over the playlist the same way
        // onItemClick does. Without a current track it shows a toast.
        if (canGo && currentTrack != -1) {
          Intent intent = new Intent(this, Podcast_1610279606_36b6f17a9d_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentTrack);

          Podcast_1610279606_36b6f17a9d_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
        } else {
          Toast.makeText(this, R.string.no_current_track,
              Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
      }

      case R.id.refresh: {
        handled = true;

        // The scroll row is saved before expanding, so restoreListPosition in refreshAdapter can
        // return to it once the new list arrives.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getString(R.string.Podcast_1610279606_36b6f17a9d_activity_title);

        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SHUFFLE;
        break;
      }

      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.share: {
        String text = "";

        // Prefers the service's title when it has a prepared track, skipping the no_track
        // placeholder, and appends the current uri. Otherwise it falls back to the playlist's
        // current item, and finally to the app-name line.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (text.length() > 0) {
              text += " ";
            }

            text += currentItem.uri;
          }
        } else if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();

          if (currentTrack != -1) {
            AudioItem currentItem = playlist.getCurrentItem();

            text = buildTrackLabel(currentItem);
          }
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to,
              AppUtils.getAppName(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);

        handled = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getActionStop(), null, this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Each run flips the time view between visible and invisible, giving a blinking clock.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(
            mSubtitleVisible ? View.VISIBLE : View.INVISIBLE);
        mSubtitleVisible = !mSubtitleVisible;
      }
    }
  });


  private int lastProgress = (-1) ^ (1 << 29);
  private int lastLength = (-1) ^ (1 << 29);
  private boolean mSubtitleVisible = false;

  /**
   * True when the service holds a playlist that isSameAs this screen's list. Service broadcasts
   * and transport buttons rely on it.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Reacts to cache broadcasts. STATUS_CHANGE redraws the rows, DELETED toasts only for uris in
   * this playlist, LOADED of either cache file reruns the sync, and ERROR toasts its message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();


      if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            playlist.indexOf(fromUri);
          }
        }
      } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {
          int index = -1;
          if (playlist != null) {
            index = playlist.indexOf(fromUri);
          }

          if (index != -1) {
            Toast.makeText(Podcast_1610279606_36b6f17a9d.this, R.string.downloaded_file_deleted,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED".equals(action)) {
        String objectId = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");

        // Both the shared cache file and this screen's file count, since onStart and the cache
        // connection move data between the two.
        if (objectId != null &&
            (objectId.equals("audio_cache.dat") ||
                objectId.equals("Podcast_1610279606_36b6f17a9d_cache.dat"))) {
          startCacheSyncTask();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");

        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast_1610279606_36b6f17a9d.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Reads the service position in seconds and shows it on the seek bar and the time text, using
   * "0:00" when the position is -1. It schedules itself 1000 ms later only while the service
   * plays, so the loop stops on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int progressSeconds = audioService.getPosition();

          if (progressSeconds != -1) {
            seekBar.setProgress(progressSeconds);
            setCurrentTimeText(TimeFormatter.format(progressSeconds));
          } else {
            seekBar.setProgress(progressSeconds);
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
   * Handles service broadcasts only while the service plays this screen's list. STATE_CHANGED
   * redraws the rows, POSITION_CHANGED moves the seek bar, and ERROR shows the message as the
   * track title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (!isPlayingPlaylist()) {
        /* The broadcast concerns another playlist. */
        return;
      }

      if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int progressSeconds = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progressSeconds);
          setCurrentTimeText(TimeFormatter.format(progressSeconds));
        }
      } else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev468896.app507958.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
   * this screen's repeat and shuffle modes, link it to the service and refresh the adapter.
   * NOT_LOADED triggers an expansion from the resource arrays.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playing = false;

        // Computed before the field is replaced, so it compares the service's list with the old
        // local playlist. A service with no playlist also counts.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
          playing = true;
        }

        Playlist.RepeatMode repeat = getRepeatModeSetting();
        Playlist.ShuffleMode shuffle = getPlaybackOrder();

        Playlist loadedPlaylist = Podcast_1610279606_36b6f17a9d_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          refreshPlaylistLinks(playlist);

          refreshAdapter();

          // Only a loaded list is saved here. An expansion is saved by the manager itself, since
          // the request set SAVE_AFTER_EXPANDING.
          savePlaylist();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playing = false;

        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
          playing = true;
        }

        Playlist.RepeatMode repeat = getRepeatModeSetting();
        Playlist.ShuffleMode shuffle = getPlaybackOrder();

        Playlist expandedPlaylist = Podcast_1610279606_36b6f17a9d_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          refreshPlaylistLinks(playlist);

          refreshAdapter();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        // Runs even when no expanded playlist was returned, so the refresh spinner always stops.
        hideRefreshProgress();
      } else if ("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.ERROR".equals(action)) {
        String serviceStatus = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS");

        if (serviceStatus != null) {
          // Enum.valueOf throws IllegalArgumentException for a status name this enum does not
          // define.
          PlaylistStatus status = PlaylistStatus.valueOf(serviceStatus);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Binds the audio service and starts and binds the cache service, unless already bound or
   * pending. It then registers the four local receivers. onStop reverses each step.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      Intent startIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null,
          Podcast_1610279606_36b6f17a9d.this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds.
      startService(startIntent);
      bindService(startIntent, cacheConnection,
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && audioCacheService != null) {
      audioCacheService.mergeAndDelete("audio_cache.dat");
      audioCacheService.switchTo("Podcast_1610279606_36b6f17a9d_cache.dat");
    }

    // Each receiver is registered only when its field is null. onStop unregisters it and sets the
    // field back to null, so every start registers each receiver exactly once.
    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheReceiver = new AudioCacheServiceReceiver();

      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }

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

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It cancels the
   * sync task and unbinds the player, and detaches and saves the cache before unbinding it, while
   * audioCacheService is still set. It then unregisters the receivers and drops the cached views.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Podcast_1610279606_36b6f17a9d_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // The adapter stops reading cache entries before the cache service reference is dropped.
    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCacheList((CacheList) null);
    }

    AudioCacheService.saveCache(this, audioCacheService);

    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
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

    hideRefreshProgress();
  }

  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;

  @Override
  public void onDestroy() {
    // A running info task is cancelled, so its callback cannot post dialog work after the activity
    // is gone.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle outState) {
    super.onRestoreInstanceState(outState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // retainingInstance is set here during a configuration change, and onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the pending info item, the dialog texts and scroll, and the refresh and expansion
   * flags. onCreate reads them back under the same keys.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    // The keys written here are the ones onCreate reads back, so renaming one side breaks the
    // restore.
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && infoView != null) {
      View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The scroll is read from the live view, since infoScrollY is updated only here and in
        // showTrackInfo.
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Created while the activity is constructed on the main thread, so posted runnables run there.
   */
  private final Handler handler = new Handler();

  /**
   * -1 until onCreate fills it from AppUtils.getActivityIndex. Share texts use it to look up the
   * app name.
   */
  int themeId = -1;

  /**
   * Sets up the list view before anything calls refreshAdapter, then restores the saved dialog and
   * refresh state. It reads AutoPlayTrack from the intent, then loads, builds or waits for the
   * playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean getTrackInfo = false;

    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(R.string.Podcast_1610279606_36b6f17a9d_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppUtils.getActivityIndex(this);
    }

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      if (trackInfoItem != null) {
        getTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    resumePending = false;

    // When the manager is idle, an expandable list is requested through loadPlaylist and a fixed
    // list is built right away. When the manager is busy, this screen waits for its broadcast.
    if (!Podcast_1610279606_36b6f17a9d_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Podcast_1610279606_36b6f17a9d_track_types,
          R.array.Podcast_1610279606_36b6f17a9d_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;

        // With no info dialog open or pending, a stored list up to 24 hours old is accepted.
        // Otherwise age limit 0 is passed to the manager.
        boolean shortMaxAge =
            (!showingTrackInfo && !getTrackInfo);
        loadPlaylist(shortMaxAge ? 1000L * 60 * 60 * 24 : 0);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1610279606_36b6f17a9d/podcast_playlist_11";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
            R.array.Podcast_1610279606_36b6f17a9d_track_files,
            R.array.Podcast_1610279606_36b6f17a9d_track_titles,
            R.array.Podcast_1610279606_36b6f17a9d_track_descriptions,
            R.array.Podcast_1610279606_36b6f17a9d_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        trackBuilder.shuffleMode = getPlaybackOrder();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.itemClassName = "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d_Episode";

        playlist = trackBuilder.build();
        refreshAdapter();
      }
    } else {
      // On a fresh start while the manager is busy, the flags are computed here, since there is no
      // saved state to restore them from.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Podcast_1610279606_36b6f17a9d_track_types,
            R.array.Podcast_1610279606_36b6f17a9d_track_files);

        refreshNeeded = playlistExpandable;
      }


      // Shows progress while an expansion from an earlier instance is still running. Its EXPANDED
      // broadcast will hide it.
      if (Podcast_1610279606_36b6f17a9d_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
  }

  private int rotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it is reset to
   * -1 after use.
   */
  private int autoPlayTrack = -1;

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * For expandable lists, it rereads the manager status. EXPANDED triggers a new expansion, and
   * SAVED triggers a load with a 24-hour age limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();

      PlaylistStatus status = Podcast_1610279606_36b6f17a9d_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(1000L * 60 * 60 * 24);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll row is saved on every pause, so returning to the screen scrolls back to it.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected final boolean isSubActivity() {
    return false;
  }

  /**
   * Reads the string array activity_000_classes from resources.
   */
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType() {
    return "Podcast";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Podcast_1610279606_36b6f17a9d_activity_title);
  }

  /**
   * Asks the shared AdHelper, passing "none" along with this activity.
   */
  @Override
  protected final boolean shouldShowAds() {
    return adHelper.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    // Every screen of this kind uses the shared audio_main layout. onCreate expects it to contain
    // the recycler and ad container views.
    setContentView(R.layout.audio_main);
  }

  /**
   * After the base refresh, it loads a new banner into the content ad container.
   */
  @Override
  public final void refreshAds() {
    super.refreshAds();
    LinearLayout layout = ((LinearLayout) findViewById(R.id.contentAdLayout));
    AdManager.loadBanner(this, layout);
  }

  private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();
  private String statusText;
  /**
   * Static and true here. It gates the download entries in the context menu.
   */
  private static boolean cacheEnabled = true;
}
