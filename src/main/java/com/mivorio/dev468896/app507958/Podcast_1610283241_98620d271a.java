/*
 * Runs the podcast episode list screen: it shows a playlist in a RecyclerView, binds to an audio
 * playback service and an audio cache service, and drives playback, downloads, sharing, ringtone
 * setting and a track-info dialog from buttons, menus and a per-row context menu. The playlist is
 * either built directly from resource arrays in onCreate or obtained through the playlist manager
 * service, which loads, expands and saves it and answers with local broadcasts that the inner
 * receivers handle. onStart binds both services and registers the receivers, and onStop undoes all
 * of it through disconnectServices. The playlist, audioService and audioCacheService fields are
 * filled in by connection callbacks and read nearly everywhere, so most methods null-check them
 * first. CacheSyncTask brings each item's cache state back in line with the files on disk and the
 * player whenever the cache service connects or reloads its data.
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
 * Receives plain view clicks for the transport buttons, row clicks from the adapter, and the
 * adapter's context-menu requests. Rows are identified by playlist position throughout, so the
 * position passed by the adapter is used directly as an index into the playlist.
 */
public class Podcast_1610283241_98620d271a extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener, PlaylistAdapter2.AdapterContextListener,
        PlaylistAdapter2.ContextMenuListener {
    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads are enabled,
     * using the "none" configuration key.
     */
    private static MivorioActivity.AdHelper adConfig = new MivorioActivity.AdHelper();
    /**
     * Static gate for the download entries in the row context menu; when false, the download and
     * download-and-play entries are never added.
     */
    private static boolean downloadEnabled = true;

    /**
     * Bundle keys used by onSaveInstanceState to write the dialog text, dialog flags,
     * refresh-spinner flags and status text, and by onCreate to read them back when the activity
     * is recreated.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog IDs: onCreateDialog builds each dialog once, onPrepareDialog fills or
     * restarts it on every showDialog, and removeDialog throws the instance away. Preparing the
     * "getting" dialog is the step that starts the info fetch.
     */
    private static final int DIALOG_TRACK_INFO_GETTING = 3;

    /**
     * Text shown in the track info dialog, filled by setTrackInfo and saved in the bundle so
     * onPrepareDialog can refill the dialog after a rotation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Registered in onStart for the two results that SetRingtoneService broadcasts, and
     * unregistered in disconnectServices.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev468896.app507958.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED replace the activity's playlist
     * with the manager's current one, NOT_LOADED falls back to expanding from resources, and ERROR
     * can stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrent = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrent = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
                }
                // Repeat is forced to OFF and shuffle is taken from getPlaybackMode, so whatever
                // modes the loaded file carried are overwritten before the list is used.
                final Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode previousShuffleMode = getPlaybackMode();

                Playlist loadedPlaylist = Podcast_1610283241_98620d271a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    // Runs before refreshTrackList so that the current track index and playback
                    // state copied from the service are already on the new list when the adapter
                    // redraws.
                    syncPlaylistToService(playlist);

                    refreshTrackList();
                    // Only the LOADED branch saves here; the EXPANDED branch relies on the
                    // SAVE_AFTER_EXPANDING extra that expandPlaylist puts on its request.
                    saveCurrentPlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays; the
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrent = (servicePlaylist == null) || servicePlaylist.isSameAs(playlist);
                }
                final Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode previousShuffleMode = getPlaybackMode();

                Playlist loadedPlaylist = Podcast_1610283241_98620d271a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    syncPlaylistToService(playlist);

                    refreshTrackList();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner that expandPlaylist started, whether or not the manager
                // returned a playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name and is turned back with valueOf, which throws
                // IllegalArgumentException for a name the enum does not hold. Only ERROR_EXPANDING
                // has an effect: it stops the spinner so it does not run forever after a failed
                // expansion.
                final String statusString = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Keeps the rows in step with the cache service, since each row shows that item's download
     * state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        final int index = playlist.indexOf(fromUri);
                        if (index != -1) {
                            // The toast appears only when the deleted URI belongs to this playlist
                            // (indexOf is not -1), so deletions made for other playlists stay
                            // silent.
                            Toast.makeText(Podcast_1610283241_98620d271a.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
                // Reacts only to the two cache files this activity uses: the shared file that
                // cacheConnection merges in and the activity's own file. A reload of either starts
                // a fresh cache sync and then redraws the list.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1610283241_98620d271a_cache.dat"))) {
                    startCacheSync();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR".equals(action)) {
                // Error text from the cache service is shown only when non-empty.
                final String message = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast_1610283241_98620d271a.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every audio broadcast is dropped unless the service is playing this very playlist, so
     * playback of another list never moves this screen's seek bar or status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing; both the seek bar and
                    // the time label are set from the same value so they stay in agreement.
                    final int position = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action)) {
                // Errors go to the status line (the track_title view) and are kept in statusText,
                // which survives rotation through the bundle.
                final String message = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs doInBackground off the main thread and onPostExecute on it; the result is a Boolean
         * telling whether any cache entry was changed, so a redraw happens only when needed.
         */
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads the activity's playlist and service fields directly. The service is copied to
            // a local once so that a disconnect during the loop cannot swap it mid-pass.
            boolean listChanged = false;
            final AudioCacheService audioCacheService = Podcast_1610283241_98620d271a.this.audioCacheService;
            // Without a playlist or cache service the task still returns false, which
            // onPostExecute unboxes and ignores.
            if ((playlist == null) || (audioCacheService == null)) return listChanged;

            // When keeping downloads is turned off, cached stays false for every entry, so every
            // available entry becomes unavailable and every DOWNLOADED one falls back to NONE.
            final boolean keepDownloadedFiles = CacheSettings.isCacheEnabled();
            final boolean autoDownloadTracks = CacheSettings.isAutoDownloadEnabled();

            // Without the player only the file checks can be made: an entry marked available whose
            // file is gone becomes unavailable, and a DOWNLOADED entry becomes available if its
            // file exists or NONE if not.
            if (audioService == null) {
                // only the download flags can be checked without the player
                final int size = playlist.size();
                for (int i = 0; i < size; ++i) {
                    if (isCancelled()) break;
                    final AudioItem item = playlist.getItem(i);
                    if (item == null) continue;
                    final String path = item.uri;
                    if (!audioCacheService.contains(path)) continue;
                    final CacheItem cacheItem = audioCacheService.getItem(path);
                    // A DOWNLOADED entry always counts as a change, because it is either promoted
                    // to available or reset to NONE; an available entry counts only when its file
                    // has gone.
                    if (cacheItem.available) {
                        boolean cached = false;
                        if (keepDownloadedFiles) {
                            cached = isCachedFile(cacheItem.fileName);
                        }
                        if (!cached) {
                            audioCacheService.setAvailable(path, false);
                            listChanged = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean cached = false;
                        if (keepDownloadedFiles) {
                            cached = isCachedFile(cacheItem.fileName);
                        }
                        if (cached) {
                            audioCacheService.setAvailable(path, true);
                        } else {
                            audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                        }
                        listChanged = true;
                    }
                }
                return listChanged;
            }

            // PLAYING, STREAMING and PAUSED states are only kept for the player's current item
            final boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
            final AudioItem currentItem = (isPlaylistPlaying) ? audioService.getCurrentItem() : AudioItem.empty();

            final int size = playlist.size();
            for (int i = 0; i < size; ++i) {
                if (isCancelled()) break;
                final AudioItem item = playlist.getItem(i);
                if (item == null) continue;

                final String path = item.uri;
                final boolean isCurrentItem = item.isSameAs(currentItem);

                if (audioCacheService.contains(path)) {
                    final CacheItem cacheItem = audioCacheService.getItem(path);
                    if (cacheItem.available) {
                        boolean cached = false;
                        if (keepDownloadedFiles) {
                            cached = isCachedFile(cacheItem.fileName);
                        }
                        if (!cached) {
                            audioCacheService.setAvailable(path, false);
                            listChanged = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean cached = false;
                        if (keepDownloadedFiles) {
                            cached = isCachedFile(cacheItem.fileName);
                        }
                        if (cached) {
                            audioCacheService.setAvailable(path, true);
                        } else {
                            audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                        }
                        listChanged = true;
                    }

                    final CacheItem.CacheState state = cacheItem.state;
                    // With auto-download on, a QUEUED entry is handed to the cache service for
                    // download, except live streams and items that are not downloadable.
                    if (autoDownloadTracks && (state == CacheItem.CacheState.QUEUED)) {
                        if ((item.isDownloadable() && !item.trackType.isLiveStream())) {
                            audioCacheService.download(item.uri, false);
                        }
                    } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                        if (!isPlaylistPlaying || !isCurrentItem) {
                            audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                            listChanged = true;
                        }
                    }
                }

                // The current item then gets its live state: STREAMING or PLAYING while playing,
                // PAUSED while paused. When the player is stopped the entry keeps whatever the
                // steps above left.
                if (isPlaylistPlaying && isCurrentItem) {
                    if (audioService.isPlaying()) {
                        if (audioService.isStreaming()) {
                            audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                        } else {
                            audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                        }
                        listChanged = true;
                    } else if (audioService.isPaused()) {
                        audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                        listChanged = true;
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds share text such as "T (A, B) uri" for title T, artist A and album B, with a date
     * appended after a comma when the item has one. Empty title gives just the uri, and a null
     * item gives empty text. The result is always wrapped by the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            final String numberString = item.uri;
            String titleString = item.title;
            if ((titleString != null) && (titleString.length() > 0)) {
                final String artistString = item.artist;
                final String albumString = item.album;
                final String yearString = item.date;
                final boolean hasArtist = (artistString != null) && (artistString.length() > 0);
                final boolean hasAlbum = (albumString != null) && (albumString.length() > 0);
                final boolean hasYear = (yearString != null) && (yearString.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // The parenthesised part lists artist, album and date in that order, each
                    // present one joined by ", "; with only a date, the date stands alone inside
                    // the brackets.
                    String tail = titleString + " (";
                    if (hasArtist) {
                        tail += artistString;
                        if (hasAlbum) {
                            tail += ", " + albumString;
                        }
                        if (hasYear) {
                            // The item's date text is parsed and then formatted as an abbreviated,
                            // locale-dependent date.
                            Date date = DateParser.parse(yearString);
                            tail += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        tail += albumString;
                        if (hasYear) {
                            Date date = DateParser.parse(yearString);
                            tail += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(yearString);
                        tail += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    titleString = tail + ")";
                }
                // The title is known to be non-empty here, so a space always separates it from the
                // uri.
                text = ((titleString.length() > 0) ? (titleString + " ") : titleString) + numberString;
            } else if ((numberString != null) && (numberString.length() > 0)) {
                text = numberString;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The playlist goes into the manager's static slot first and the SAVE request, naming the
     * playlist file, is sent after it.
     */
    private void saveCurrentPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.action.SAVE", null, this, Podcast_1610283241_98620d271a_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Podcast_1610283241_98620d271a_playlist.json");
        Podcast_1610283241_98620d271a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Callers pass a fresh RequestCodes.next() value. PendingIntents that differ only in extras
     * are treated as the same one, so a distinct request code keeps each track's play request
     * separate.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        final Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The play intent names the track index, player type, playlist id and the manager's action
     * prefix, plus an optional title. It also carries a nested PendingIntent that, when sent, asks
     * the manager to load this activity's playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        final Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1610283241_98620d271a_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev468896.app507958.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast_1610283241_98620d271a_PlaylistManager.createLoadIntent(context, "Podcast_1610283241_98620d271a_playlist.json");
        final PendingIntent loadedPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_LOAD_INTENT", loadedPendingIntent);
        return intent;
    }

    /**
     * maxAge is in milliseconds and is forwarded to the manager. onCreate passes 0 while a
     * track-info dialog is involved and 86,400,000 (one day) otherwise; onRestart always passes
     * one day.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.action.LOAD", null, this, Podcast_1610283241_98620d271a_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Podcast_1610283241_98620d271a_playlist.json");
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * showingTrackInfo is true while the info dialog is up. pendingTrackInfoItem is the item whose
     * info is being fetched, and it is saved in the bundle so the fetch can start again after
     * recreation. trackInfoTask is the fetch in flight, so it can be cancelled.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    InfoTask trackInfoTask;
    /**
     * volatile so that a write made on one thread is seen by reads on another; isNewHtml compares
     * against it.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;

    /**
     * When true, the first track starts playing once the service and the list are both ready; it
     * is cleared after the first attempt.
     */
    private boolean autoPlayOnConnect;

    private boolean retainingInstance;

    /**
     * Can be called from an info task callback, so the dialog work is posted to the main thread.
     * The task and pending item are cleared first, which stops onSaveInstanceState from saving an
     * item whose info already arrived.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, not just dismissed, so the next request builds a
                // new one; the scroll offset is reset so the new info opens at the top.
                removeDialog(DIALOG_TRACK_INFO_GETTING);
                setTrackInfo(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressActive;
    private boolean needRefreshAction;

    private Playlist playlist;

    /**
     * Keeps the first visible row index; -1, which means no row was reported, leaves the last
     * value in place.
     */
    @Override
    protected void onPositionChanged(int first, int last) {
        if (first != -1) savedPosition = first;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to row 0, and scrolls
     * there. refreshTrackList calls it after each adapter update.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). It also records
     * the playlist's playback state and current index. commit writes synchronously, so the values
     * are on disk before the activity goes on.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Request codes shared by the storage permission request and the pending-action pair; 50 marks
     * the return from the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;

    private static final int REQUEST_CODE_SET_WRITE_SETTINGS = 50;
    /**
     * The ringtone action waiting on a permission, kept across the dialogs and system screens; -1
     * in either field means nothing is pending. Every ending path sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Step two of setting a sound: the action is recorded first, then storage write permission is
     * checked. If it is missing, the user may first see an explanation, and the outcome arrives in
     * onRequestPermissionsResult. If it is already granted, the action runs at once and the
     * pending pair is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain and then request
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    // OK asks for the permission using the pending request code, so
                    // onRequestPermissionsResult can tell which sound type was wanted. Cancel or
                    // any other button drops the pending action.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1610283241_98620d271a.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the explanation with back or a tap outside also drops the pending
                // action.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, onCancelListener);
            } else {
                // request permission without explanation
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // already have permission so just do the work
            switch (requestCode) {
                // Each request code maps to one RingtoneManager type; unknown codes do nothing but
                // still clear the pending pair.
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Step one when the system write-settings grant is missing: after the user agrees, the system
     * screen for this package opens, and its return lands in onActivityResult under
     * REQUEST_CODE_SET_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry on the write-settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev468896.app507958"));
                        startActivityForResult(intent, REQUEST_CODE_SET_WRITE_SETTINGS);
                    }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, onCancelListener);
    }

    /**
     * Below API 23 (M) there is no per-app write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the user returns from the settings screen, the stored action moves on to the
        // storage permission step, but only if the grant was given and both pending values are
        // set; otherwise the action is dropped. super is called in every case.
        if (requestCode == REQUEST_CODE_SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The item index comes from pendingItemIndex, not from the result. An empty grantResults
        // array, which is what an interrupted request yields, counts as denied. The pending pair
        // is cleared afterwards whatever the outcome.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The argument is a cache entry's file name; the cache service turns it into a full path
     * before checking for the file. No service, or a null or empty name, gives false.
     */
    private boolean isCachedFile(String path) {
        final AudioCacheService cacheService = audioCacheService;
        if (cacheService == null) return false;
        if ((path == null) || (path.length() <= 0)) return false;
        final File file = new File(cacheService.getFilePath(path));
        return file.exists();
    }

    /**
     * One listener serves both buttons and tells them apart by `which`; the cancel listener covers
     * back and outside taps, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Gives false for null or for a value equal to lastBadHtml. onPrepareDialog passes a live
     * stream's uri, so a stream matching lastBadHtml is shown without fetching its metadata.
     */
    private boolean isNewHtml(String html) {
        if (html == null) return false;
        if (html.equals(lastBadHtml)) return false;
        return true;
    }

    private CacheList listSource;

    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    private String statusText;

    int themeIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds "podcast_event" by lowercasing "Podcast" and adding "_event".
     */
    private static String getEventKey() {
        return "Podcast".toLowerCase() + "_event";
    }

    private Toast toast = null;
    private int savedPosition;
    private int savedSeekPosition = -536870913;
    private int savedTrackPosition = -536870913;

    /**
     * Set by audioConnection when the service connects. serviceStartRequested marks a bind that
     * has been issued but has not connected yet, so onStart does not bind twice and
     * disconnectServices still unbinds it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Set by cacheConnection. cacheServiceStarted is raised when onStart both starts and binds the
     * service, with the same double-bind and unbind rule as the audio flags.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The three sound flags gate context groups 1 to 3 in onContextItemSelected; shareEnabled
     * gates group 4 both where it is added and where it is handled. downloadEnabledFlag decides
     * whether the options menu keeps the share action.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareEnabled = true;
    private boolean downloadEnabledFlag = true;

    /**
     * A Handler created without a Looper binds to the thread that builds the activity, the main
     * thread, so posted runnables run where views may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * An empty playlist with this screen's id and modes is published to the manager first. The
     * manager is then asked to fill it from the four resource arrays and save it to the playlist
     * file. The refresh spinner stays up until EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1610283241_98620d271a_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1610283241_98620d271a/podcast_playlist_13";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a_Episode";
        Podcast_1610283241_98620d271a_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1610283241_98620d271a_track_files);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1610283241_98620d271a_track_titles);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1610283241_98620d271a_track_descriptions);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1610283241_98620d271a_track_types);
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Podcast_1610283241_98620d271a_playlist.json");
        intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void syncPlaylistToService(Playlist playlist) {
        if ((audioService == null) || (playlist == null)) return;

        // if the playlist is not the same as ours and not the same as the new one, then leave.
        final Playlist servicePlaylist = audioService.getPlaylist();
        // If the service holds a list that is neither the activity's current one nor the incoming
        // one, the service is left alone: it is playing something else.
        if (servicePlaylist != null) {
            if (!servicePlaylist.isSamePlaylist(this.playlist)) {
                if (!servicePlaylist.isSameAs(playlist)) {
                    return;
                }
                // For a list that matches the incoming one, the service's own current index is
                // trusted only when it points at the item the service is actually playing.
                // Otherwise that item is looked up in the new list, first as an item and then by
                // uri. The index is applied only if it is valid for the new list.
                int trackIndex = servicePlaylist.getCurrentIndex();
                if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        trackIndex = playlist.indexOf(serviceItem);
                        if (trackIndex == -1) {
                            trackIndex = playlist.indexOf(serviceItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                if (playlist.isValidIndex(trackIndex)) {
                    playlist.setCurrentIndex(trackIndex);
                }
            }
            // The playback state is copied whenever the service holds any list, including when it
            // matches the activity's list, so the rows show the real player state.
            playlist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
    }

    /**
     * Without metadata the dialog shows only the item title. With metadata it adds the stream
     * title after two line breaks and builds a five-line block: online status, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always cleared, so those
     * sections are hidden in onPrepareDialog.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The empty check compares by reference with the instance StreamMetadata.empty() returns,
        // as the live-stream path passes that instance directly.
        if ((metadata == null) || (metadata == StreamMetadata.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            final String lineFeed = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle += lineFeed + lineFeed + metadata.getStreamTitle();
            }

            String info;
            info = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineFeed + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineFeed + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineFeed + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineFeed + getString(R.string.metadata_bitrate, metadata.bitrate);

            trackInfoShoutcast = info;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist and cache list,
     * then restores the saved scroll row. Autoplay follows only when a playlist and the service
     * both exist.
     */
    private void refreshTrackList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1610283241_98620d271a));
        } else {
            final PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCacheList(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if ((playlist == null) || (audioService == null)) return;

        // autoplay only if the player is idle, or paused on another playlist
        if (autoPlayTrack >= 0) {
            // An explicit autoPlayTrack wins over autoPlayOnConnect. Either one starts playback
            // only when the player is stopped, or paused on a different playlist, so running
            // playback is never interrupted. autoPlayTrack is reset after one attempt even when
            // nothing was started.
            final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayOnConnect) return;
            final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                playTrackAt(0);
            }
        }
        autoPlayOnConnect = false;
    }

    /**
     * Supplies the shuffle mode given to every playlist this activity builds or loads, and the
     * starting point of the shuffle toggle in onClick.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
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
     * Defines callbacks for audio binding.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is reached through the binder's serviceReference; the null
            // check below covers a reference that yields nothing.
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                // keep the service's playlist if it is the same list
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this playlist, the service's
                // instance is adopted so both share one current index and state. If the service
                // holds nothing, or an empty list, it gets this playlist. A different non-empty
                // list in the service is left untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A sync is started now that the player's state can be checked, and then any
                // pending autoplay runs. Both autoplay flags are cleared once used.
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrackAt(0);
                    autoPlayOnConnect = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track entry now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for audio cache binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            // The shared cache file is merged in and deleted first, then the service switches to
            // this activity's own file. A LOADED broadcast for either file name starts another
            // sync in the cache receiver.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.switchTo("Podcast_1610283241_98620d271a_cache.dat");

            // if current playlist matches the audio service playlist, then fire off an update
            if ((audioService != null) && (playlist != null)) {
                // If this playlist is the one the player holds, the service is marked active
                // again.
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // now bind the list to the cache service
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            // The adapter can only show download states once it has the cache list, so it is
            // attached here and a sync follows.
            if (adapter != null) {
                adapter.setCacheList(audioCacheService);
            }

            // now start a new cache sync task
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;

            // The adapter is detached from the cache so rows stop reading from a service that has
            // gone.
            listSource = null;

            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheList((CacheList) null);
            }
        }
    };

    private CacheSyncTask cacheSyncTask;

    /**
     * Each call creates and runs a new task; AsyncTask.execute runs tasks one after another on a
     * shared serial executor. Only the newest task is kept, and that is the one disconnectServices
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    private boolean titleVisible = false;

    // toggles the visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick of the blink timer flips the time label between visible and invisible.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the player position and re-posts itself every 1000 ms while the service is
            // playing, so the loop ends on its own when playback stops. A position of -1 shows
            // "0:00".
            if (audioService == null) return;
            if (seekBar != null) {
                final int position = audioService.getPosition();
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
    };

    /**
     * The time label is looked up on first use and then kept.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The message is kept in statusText for the bundle even when the view is missing. The view is
     * looked up lazily, and disconnectServices and playTrackAt null it so it is found again next
     * time.
     */
    private void setStatusText(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    @Override
    protected boolean isSubActivity() {
        return false;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast_1610283241_98620d271a_activity_title);
    }

    private static final String CFG_NO_ADS = "none";

    /**
     * Ads are shown unless the shared ad configuration says otherwise for the "none" key.
     */
    @Override
    protected boolean shouldShowAds() {
        return adConfig.isEnabled(this, CFG_NO_ADS);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        // The banner goes into the contentAdLayout container after the base class has refreshed.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Negative positions are ignored. The playlist is published to the manager so the episode
     * screen works on the same list. CLEAR_TOP reuses an episode screen already on the stack, and
     * the launch goes through an interstitial ad, with ActivityLauncher starting it afterwards.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        final Intent intent = new Intent(this, Podcast_1610283241_98620d271a_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1610283241_98620d271a_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers, which use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast_1610283241_98620d271a_activity_title);

        // get handles to UI items
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because the scroll save and restore methods read
        // positions from it.
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is computed once per instance and later passed to AppUtils.getAppName
        // for the share fallback.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getActivityIndex(this);
        }

        // showingInfo becomes true if the info dialog was up or an info fetch was pending; it
        // decides below whether the saved playlist must be reloaded at once.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            // A restored pending item makes the "getting" dialog's prepare step start the fetch
            // again when the system re-shows it.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) showingInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so that connecting the service never autoplays the first track from onCreate.
        autoPlayOnConnect = false;

        // When the manager is not busy: an expandable playlist is loaded from the saved file,
        // while a fixed one is built directly from the resource arrays and shown at once. When the
        // manager is already loading, the activity waits for its broadcast and only shows the
        // spinner if an expansion is running.
        if (!Podcast_1610283241_98620d271a_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1610283241_98620d271a_track_types, R.array.Podcast_1610283241_98620d271a_track_files);
            // The saved file is loaded with a maximum age of 0 while track info is involved, which
            // forces a reload, and 24*60*60*1000 = 86,400,000 ms otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                // force a reload while track info is involved
                startPlaylistLoad((showingTrackInfo || showingInfo) ? 0 : (24 * 60 * 60 * 1000));
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1610283241_98620d271a/podcast_playlist_13";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast_1610283241_98620d271a_track_files, R.array.Podcast_1610283241_98620d271a_track_titles,
                        R.array.Podcast_1610283241_98620d271a_track_descriptions, R.array.Podcast_1610283241_98620d271a_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                trackBuilder.shuffleMode = getPlaybackMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a_Episode";
                playlist = trackBuilder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start during a load, the flags are worked out again; after recreation
            // they come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1610283241_98620d271a_track_types, R.array.Podcast_1610283241_98620d271a_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1610283241_98620d271a_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // make sure user tapping volume button adjusts music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        // The rotation at creation time is recorded; it stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    int displayRotation = -1;
    private int autoPlayTrack = -1;

    /**
     * Share is forced into the action bar when downloadEnabledFlag is set and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set; if a spinner was requested
     * before the menu existed (progressActive), it is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (downloadEnabledFlag) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        // Any case that sets intent is started at the end and counts as handled. Cases that leave
        // handled false fall through to super.
        Intent intent = null;
        switch (item.getItemId()) {
            // The episode screen is opened only when the player holds this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final int trackIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && (trackIndex != -1)) {
                        intent = new Intent(this, Podcast_1610283241_98620d271a_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1610283241_98620d271a_PlaylistManager.setCurrentPlaylist(playlist);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshTrackList can return to
                // the same row once the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getString(R.string.Podcast_1610283241_98620d271a_activity_title);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            // Share text priority: the prepared player's track title, unless it is the no_track
            // placeholder, followed by the current item's uri. Next comes text built from the
            // playlist's current item. Last comes the app name wrapped in listening_to.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String titleString = audioService.getTrackTitle();
                    if ((titleString != null) && (titleString.length() > 0) && !titleString.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleString);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop action string comes from the service instance, so the intent
                    // targets whatever service class is bound.
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (intent != null) {
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
     * shared preferences file. A single Toast is reused, so quick repeated taps replace its text
     * instead of queueing several toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev468896.app507958.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((statusString != null) && (statusString.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusString);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        if (view.getId() == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play request, so the index sent
                // refers to this list; with no playlist, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                final int trackNumber = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackNumber);
                intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventKey();
                getString(R.string.Podcast_1610283241_98620d271a_activity_title);
            }
        } else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
            }
        } else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
        } else if (view.getId() == R.id.prev) {
            // While the player holds this playlist, prev and next go to the service as rewind and
            // skip. Otherwise only the playlist's current index moves and the rows are redrawn,
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getActionRewind(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getActionSkip(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            String statusString;
            Playlist.ShuffleMode shuffleMode = getPlaybackMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                statusString = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                statusString = getString(R.string.audio_shuffle_is_off);
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            // Each tap steps OFF → ONE_TRACK → ALL_TRACKS → OFF, with a missing mode treated as
            // OFF; the new mode is announced in a toast.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same
     * list as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll row and player state are saved whenever the screen leaves the foreground.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies only to expandable playlists. If the manager last finished an expansion,
        // expansion runs again. If it last saved, the file is reloaded when it is older than one
        // day. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Podcast_1610283241_98620d271a_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // An info fetch still running is cancelled with interruption, and the pending item is
        // dropped so nothing restarts it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    private void disconnectServices() {
        // The playlist is saved first, while it and the services are still in place, unless the
        // manager is already saving.
        if (playlistExpandable && !Podcast_1610283241_98620d271a_PlaylistManager.isSaving(this)) {
            saveCurrentPlaylist();
        }

        // The sync task is cancelled before the services go away, since it reads them.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds also when the bind was only requested, since bindService registered the
        // connection in either case.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheList((CacheList) null);
        }

        // The cache is saved before the cache service reference is cleared below.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled, so the next onStart registers a fresh one
        // exactly once.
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
        // The views are dropped so they are looked up again, and the spinner is hidden along with
        // its deferred flag.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start and pairs with disconnectServices in onStop.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service if we haven't already done so
        if (!serviceBound && !serviceStartRequested) {
            // The flag is raised before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceStartRequested = true;
            final Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // start the audio cache service if we haven't already done so
        if (!cacheServiceBound && !cacheServiceStarted) {
            // The cache service is started as well as bound, so it keeps running after this screen
            // unbinds. If it is already bound, the merge and the switch to this activity's cache
            // file are repeated.
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (audioCacheService != null)) {
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.switchTo("Podcast_1610283241_98620d271a_cache.dat");
        }

        // The filters list every action that the receivers test; an action missing from a filter
        // would never reach its branch.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        disconnectServices();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is in flight; the scroll offset is read
        // from the live dialog view at save time.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog view is inflated once per dialog and kept in trackInfoView, so
                // onPrepareDialog and onSaveInstanceState can reach its children. OK and cancel
                // both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                dialog = alertDialogBuilder.setCancelable(true)
                        .setView(trackInfoView)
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
            case DIALOG_TRACK_INFO_GETTING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_GETTING);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View divider;
        View heading;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs on every showDialog. Nothing is filled unless the dialog is meant to be
                // showing and its view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title falls back to the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) shows its heading,
                // divider and text only when its text is non-empty; otherwise all three are GONE
                // so no empty heading appears.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore the scroll position once the layout is done
                        final ScrollView scrollView1 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView1 != null) {
                            // The scroll is posted so it runs after the layout has measured the
                            // new description; scrolling earlier could be clamped to the old,
                            // shorter height.
                            scrollView1.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView1.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_GETTING: {
                final AudioItem item = pendingTrackInfoItem;
                // With no item to fetch, the task is cleared and the dialog is removed on the next
                // main-loop turn rather than while it is being prepared.
                if (item == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                trackInfoTask = null;
                                removeDialog(DIALOG_TRACK_INFO_GETTING);
                            }
                        });
                    }
                    break;
                }

                // A live stream whose uri matches lastBadHtml is shown at once with empty
                // metadata. Other streams get a StreamInfoTask, whose callback object receives
                // this activity and the item.
                if (item.trackType.isLiveStream()) {
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                        break;
                    }

                    pendingTrackInfoItem = item;
                    InfoTask.Callback streamProvider = new Podcast_1610283241_98620d271a_ShowTrackInfoCallback(Podcast_1610283241_98620d271a.this, item);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(streamProvider);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                    break;
                }

                pendingTrackInfoItem = item;
                InfoTask.Callback provider = new InfoTask.Callback() {
                    @Override
                    public void onInfoReady(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };

                // Asset paths are joined to the playlist folder when it is non-empty: folder "a"
                // and uri "b.mp3" give "a/b.mp3". If opening fails, the fetch is abandoned and the
                // progress dialog removed.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(provider);
                    trackInfoTask = assetTask;
                    try {
                        final String path = item.uri;
                        final String trackFolder = playlist.folder;
                        final String fullPath = ((trackFolder != null) && !"".equals(trackFolder)) ? trackFolder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_GETTING);
                                }
                            });
                        }
                    }
                    break;
                }

                // Any other item is read as a file through its uri; the shared callback passes the
                // result to showTrackInfo.
                FileInfoTask fileTask = new FileInfoTask(provider);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same condition as the menu action itself, so the entry is only visible when it
        // would do something.
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                final int trackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && (trackIndex != -1)) {
                    visible = true;
                }
            }
            gotoCurrentTrack.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id of each entry names the action and the item id carries the row position;
        // onContextItemSelected decodes both. Invalid positions get no menu.
        if ((playlist == null) || !playlist.isValidIndex(position)) return;

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // Downloadable remote items not yet in the cache can be downloaded unless already
            // queued, downloading, downloaded or playing; download-and-play is also hidden while
            // streaming. Cancel is offered only while downloading.
            if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isAvailable(item.uri)) {
                if (downloadEnabled) {
                    final CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                    final boolean canDownload = (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
                            && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                final CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                final boolean canStream = (streamState != CacheItem.CacheState.STREAMING) && (streamState != CacheItem.CacheState.DOWNLOADING)
                        && (streamState != CacheItem.CacheState.DOWNLOADED) && (streamState != CacheItem.CacheState.PLAYING);
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // A row is the current track only when the player holds this playlist and the row
                // is its current index.
                final boolean isCurrentTrack = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Cached, local or non-downloadable items are judged by the playlist's own
                // playback state. Play shows unless the row is current and playing; delete shows
                // only for items available in the cache.
                final boolean isCurrentTrack = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                final AudioService.PlaybackState state = playlist.playbackState;
                if (!isCurrentTrack || (state != AudioService.PlaybackState.Playing)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if ((item != null) && audioCacheService.isAvailable(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for every valid row, whatever the cache state, when sharing is enabled.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, and -1 goes to super. The first switch handles groups
        // that finish on their own; the second handles playback and cache groups and may leave a
        // service intent to start at the end.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) return super.onContextItemSelected(item);
        final int itemGroup = item.getGroupId();

        switch (itemGroup) {
            case 1: {
                // Groups 1 to 3 first require the system write-settings grant and then storage
                // permission; with the menu flag off they are swallowed.
                if (!ringtoneMenuEnabled) return true;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, itemIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemIndex);
                }
            }
            return true;
            case 2: {
                if (!notificationMenuEnabled) return true;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION, itemIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, itemIndex);
                }
            }
            return true;
            case 3: {
                if (!alarmMenuEnabled) return true;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(REQUEST_CODE_SET_ALARM, itemIndex);
                } else {
                    requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, itemIndex);
                }
            }
            return true;
            case 4: {
                if (!shareEnabled) return true;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // An empty share text falls back to the app name wrapped in listening_to.
                        String shareText = buildNowPlayingText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            return true;
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // The progress dialog's prepare step reads the pending item and starts the
                        // fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_GETTING);
                    }
                }
            }
            return true;
            default:
                break;
        }

        Intent serviceIntent = null;
        switch (itemGroup) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // A new request code per click keeps each download-and-play callback
                        // separate. With the cache service bound it is called directly with
                        // autoplay; otherwise the same request goes to the service as a DOWNLOAD
                        // intent.
                        int requestCode = RequestCodes.next();
                        final PendingIntent callbackIntent = buildPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestCode);
                        if (callbackIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, callbackIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", callbackIntent);
                                startService(intent);
                            }
                            getEventKey();
                            getString(R.string.Podcast_1610283241_98620d271a_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            // Without a bound cache service the request becomes a DOWNLOAD intent,
                            // started after the switch, with autoplay off.
                            serviceIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrackAt; the cache service decides whether the
            // item streams or plays from cache.
            case 14: // note fall-through case
            case 15:
                playTrackAt(itemIndex);
                getEventKey();
                getString(R.string.Podcast_1610283241_98620d271a_activity_title);
                break;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the player holds; otherwise no intent is sent.
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        serviceIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        serviceIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    }
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For the current track the player seeks to 0 and the saved progress is reset;
                    // for other rows only the saved progress is reset. The next playTrackAt then
                    // sends SEEK_TO 0.
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // The cache service reports the removal with a DELETED broadcast, which
                        // shows a toast in the cache receiver.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (serviceIntent != null) {
            startService(serviceIntent);
        }
        return true;
    }

    private void playTrackAt(int pos) {
        if (playlist != null) {
            // The current index is set before anything else, so the list and the service agree on
            // it even when no service is bound yet.
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = null;
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            // The item is read through the adapter; when no adapter or item is found, nothing is
            // sent.
            item = (AudioItem) adapter.getItem(pos);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            final Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", pos);
            // resume from the saved position, if any
            if (audioCacheService != null) {
                // Saved progress of 0 or more is sent as SEEK_TO, so playback resumes where it
                // stopped; after a rewind it starts at 0.
                int seekToPosition = audioCacheService.getProgress(item.uri);
                if (seekToPosition >= 0) {
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", seekToPosition);
                }
            }
            startService(intent);
            // The title view is dropped so the next status update looks it up again.
            trackTitleView = null;

            // A play request made before the service has connected also binds to it, and the
            // connection then hands over the playlist.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        // Only the three RingtoneManager types have a name; any other value throws
        // IllegalArgumentException, and callers pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    private void setRingtone(int itemIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and telephony for the ringtone type. Each failure shows its own toast and stops.
        if (!isExternalStorageMounted()) {
            String toastString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                    String toastString = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                    Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The work goes to SetRingtoneService with the item, the playlist folder and the
                // type; its result comes back as a broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives
        // false.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // helper method to check whether external media is available
    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshAction() {
        // If the menu item does not exist yet, progressActive stays true so onCreateOptionsMenu
        // can expand it later; once expanded, the flag is cleared.
        progressActive = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred flag is cleared even when there is no menu item, so a later menu creation
        // does not show a stale spinner.
        progressActive = false;
    }
}
