/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, stream, download,
 * rewind, delete, share or set episodes as phone sounds. onStart binds AudioService and
 * AudioCacheService, registers four local broadcast receivers, and sends work to a playlist
 * manager service. onStop reverses those steps in a fixed order. Most of the logic runs through
 * three shared fields: playlist, audioService and audioCacheService. The service connections,
 * receivers and menu handlers keep them in step, and CacheTask reconciles each episode's cache
 * state in the background. Playlists reach the episode activity and the manager through a static
 * setter, not through intent extras.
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
 * The main activity for the podcast list. It is its own click listener for the play controls and
 * for list rows, and it builds and handles the per-row context menu for PlaylistAdapter2.
 */
public class Podcast_1610283831_0b1d79c2ef extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener,
    PlaylistAdapter2.AdapterContextListener, PlaylistAdapter2.ContextMenuListener
{
    /**
     * Static, so every instance of this activity shares it. shouldShowAds asks it whether ads are
     * enabled, using the key "none".
     */
    private static MivorioActivity.AdHelper adConfig = new MivorioActivity.AdHelper();

    protected RecyclerView recyclerView;
    /**
     * Used both to scroll to the row saved in preferences and to read the first fully visible row
     * when the position is saved.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it to null so the next call
     * finds the view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Nothing shown here assigns it. progressRunnable and the POSITION_CHANGED handler touch it
     * only when it is non-null, and onStop sets it back to null.
     */
    private SeekBar seekBar;

    /**
     * Updated by onPositionChanged, which skips an index of -1.
     */
    private int selectedIndex;
    /**
     * Keeps the last text passed to setTrackTitle so it can be saved under "StatusText" and shown
     * again after recreation.
     */
    private String statusText;
    /**
     * Starts as STREAM and is replaced in each onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by setRepeatMode and then reused, so each new repeat message replaces
     * the text of the same Toast.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * These three flags gate context menu groups 1 (ringtone), 2 (notification) and 3 (alarm) in
     * onContextItemSelected. While they are false, those groups return true without doing
     * anything.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    /**
     * Controls whether the share entry (group 4) is added to each row menu and whether a group-4
     * selection builds a send intent.
     */
    private boolean allowShare = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar. When false, it removes
     * the share item.
     */
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    /**
     * The bound/binding pair stops onStart and playTrack from calling bindService a second time
     * while a connection is already pending. onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Non-null only between registration in onStart and unregistration in onStop. The null check
     * in onStart prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private Playlist.ShuffleMode getShuffleMode() {
        // The local starts as SEQUENTIAL, so the null test below does not pass and every call
        // returns SEQUENTIAL.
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

    // save current playlist asynchronously (after this call returns)
    private void savePlaylistFile() {
        // The request carries only the target file name. PLAYLIST_SAVED and ERROR come back as
        // broadcasts to PlaylistManagerReceiver.
        Intent saveIntent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.action.SAVE", null, 
            this, Podcast_1610283831_0b1d79c2ef_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Podcast_1610283831_0b1d79c2ef_playlist.json");
        // The playlist itself goes to the manager through this static slot, so it must be set
        // before startService queues the save.
        Podcast_1610283831_0b1d79c2ef_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a new request code from
     * RequestCodes.next(), so two PendingIntents built from equal play intents stay distinct and
     * do not replace each other.
     */
    static PendingIntent getPlayPendingIntent(Context context,
        Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent playIntent = buildPlayIntent(context,
                playlist, trackIndex, title);

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }
    private static Intent buildPlayIntent(Context context,
            Playlist playlist, int trackIndex, String title)
    {
        // An explicit PLAY intent for AudioService. This intent can start playback without the
        // activity being bound.
        Intent playIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, context,
                AudioService.class);

        playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
        // Uses the same player type value, 2, that this activity assigns to
        // audioService.playerType everywhere else.
        playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // The playlist id is added only when a playlist exists. A null playlist yields an
            // intent with only the track index and type.
            playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1610283831_0b1d79c2ef_PlaylistManager.getActionPrefix());
        // An empty or null title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TITLE", title);
        }
        
        // A pending load request for the same playlist file travels with the play intent, under
        // its own request code from RequestCodes.next().
        Intent loadIntent = Podcast_1610283831_0b1d79c2ef_PlaylistManager.createLoadIntent(context,
            "Podcast_1610283831_0b1d79c2ef_playlist.json");
        playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_LOAD_INTENT", 
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        
        return playIntent;
    }
    
    /**
     * Builds share text as "title (album, artist, date) uri", leaving out empty parts, and passes
     * it into the listening_to string. For example, title "Ep 1", no album, artist "Ann" and no
     * date give "Ep 1 (Ann) " followed by the uri. An item with no title gives just its uri. A
     * null item, or one with neither title nor uri, gives an empty description inside the resource
     * text.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.date;
                boolean hasYear = year != null && year.length() > 0;
                
                // The parenthesised part is added only when at least one of album, artist or date
                // is present. A title with none of them stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String by = trackTitle + " (";
                    if (hasAlbum) {
                        by += album;
                        if (hasArtist) {
                            by += ", " + artist;
                        }
                        
                        if (hasYear) {
                            // The date string is parsed and formatted with abbreviated month names
                            // for the current locale. It is appended after a comma only when album
                            // or artist came before it.
                            Date date = DateParser.parse(year);
                            by += ", " + DateUtils.formatDateTime(this, date.getTime(), 
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        by += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            by += ", " + DateUtils.formatDateTime(this, date.getTime(), 
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        by += DateUtils.formatDateTime(this, date.getTime(), 
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle = by + ")";
                }
                
                // trackTitle was checked to be non-empty above, so a single space always separates
                // it from the uri here.
                description = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
            } else {
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Whatever the branches above produced, the result is always wrapped in the listening_to
        // resource. An empty description still gives that resource's fixed text.
        return getString(R.string.listening_to, description);
    }
    
    /**
     * Asks the playlist manager service to read the saved playlist JSON. onCreate passes a maximum
     * age of 0 when track info is showing or pending, and 24 hours otherwise. The outcome arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.action.LOAD", null, 
            this, Podcast_1610283831_0b1d79c2ef_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Podcast_1610283831_0b1d79c2ef_playlist.json");
        loadIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    
    /**
     * PlaylistManagerReceiver applies this to each loaded or expanded playlist. Those playlists
     * therefore start with repeat OFF, whatever REPEAT_MODE value setRepeatMode stored.
     */
    private static Playlist.RepeatMode getRepeatModeSetting() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, whichever exist, then
     * persists it and optionally shows a toast. Menu choices pass a null message, so they stay
     * silent. The repeat indicator passes text, so it shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The mode is written synchronously with commit, as its enum name under REPEAT_MODE, for
        // example "ALL_TRACKS".
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev468896.app507958.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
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
     * Receives the AudioService instance once binding completes. It reconciles the service's
     * playlist with this activity's playlist, refreshes cache states, then starts any autoplay
     * that was requested before the service was ready.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder. The instance comes from its serviceReference,
            // and the null check below protects against that reference being empty.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                
                // If the service already has a non-empty playlist that is a different one, neither
                // side changes. The service keeps playing its own list.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        // When the service holds the same playlist, this activity adopts the
                        // service's instance. Both sides then share one current index and one
                        // playback state, and the adapter is pointed at that instance.
                        playlist = oldPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        
                        PlaylistAdapter2 theAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (theAdapter != null) {
                            theAdapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // set playlist if there isn't one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                
                // Rerun now that audioService is known, because CacheTask marks the service's
                // current item as PLAYING, STREAMING or PAUSED.
                startCacheTask();
                
                // An explicit AutoPlayTrack from the intent wins over autoPlayPending. Both are
                // reset so a later reconnection does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The goto_current_track item depends on audioService, so the menu must be prepared
            // again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. The audioService field keeps its last reference
            // until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Makes position the current index. Playback starts only when the adapter returns an item at
     * that position and the service is known; otherwise only the index changes. The service
     * receives this playlist, type 2 and a PLAY intent, and it is bound if not bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        PlaylistAdapter2 theAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item;
        if (theAdapter != null) {
            item = (AudioItem) theAdapter.getItem(position);
        } else {
            item = null;
        }
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            
            Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            // SEEK_TO carries the progress stored by the cache service, so a partly heard episode
            // resumes where it stopped. A stored 0 is sent and starts at the beginning. A negative
            // value is not sent.
            playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    playIntent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", seekTo);
                }
            }
            startService(playIntent);
            // Forces setTrackTitle to look up the title view again on its next call.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                // Binding with the same play intent keeps the service connected to this activity.
                // The binding flag prevents a second bind before onServiceConnected runs.
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Set by cacheServiceConnection and cleared to null only in onStop after unbinding. Every user
     * checks it for null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    private void startCacheTask() {
        // Each call replaces cacheTask with a new task. onStop cancels only the task held in this
        // field at that moment.
        cacheTask = new CacheTask();        // asynchronously update cache
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }
    
    /**
     * Receives the AudioCacheService instance. It selects this activity's cache file, reactivates
     * playback state if the service is already playing this playlist, gives the adapter the cache
     * so rows can show download state, and starts a CacheTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            
            // mergeAndDelete is given the shared cache file name before switchTo selects this
            // activity's own file. onStart repeats the same two calls when the service is already
            // bound.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.switchTo("Podcast_1610283831_0b1d79c2ef_cache.dat");
            
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            
            PlaylistAdapter2 theAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (theAdapter != null) {
                theAdapter.setCacheList(audioCacheService);
            }
            
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The adapter is detached from the cache on disconnect. The audioCacheService field
            // itself is cleared only in onStop.
            cacheServiceBound = false;
            cacheList = null;
            
            PlaylistAdapter2 theAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (theAdapter != null) {
                theAdapter.setCacheList((CacheList) null);
            }
        }
    };

    // toggles the visibility of the current time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips visibility. With timeVisible starting false, the first run hides the
            // time view and sets the flag true, and the next run shows it again.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    
    /**
     * Non-null only between registration in onStart and unregistration in onStop.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    
    /**
     * Reacts to cache service broadcasts. Status changes and loads redraw the list. A deletion
     * gives a toast only when the file belongs to this playlist. Errors show the service's message
     * as a long toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String uri;
            if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                if (theAdapter != null) {
                    // A status change can affect any row's download indicator, so the whole list
                    // is redrawn.
                    theAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(uri);
                    }
                }
            } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        // indexOf returns -1 for uris outside this playlist. Deleting another
                        // activity's cached file therefore stays silent here.
                        if (playlist.indexOf(uri) != -1) {
                            Toast.makeText(Podcast_1610283831_0b1d79c2ef.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
                // Either the shared cache file or this activity's own file counts. Loading any
                // other file name is ignored.
                if (filename != null && 
                    (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1610283831_0b1d79c2ef_cache.dat")))
                {
                    // Reconciling must follow the load so that availability flags match the files
                    // on disk.
                    startCacheTask();       // have just loaded cache; initialize it
                    RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                    if (theAdapter != null) {
                        theAdapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR".equals(action)) {                
                // The variable named uri is reused here to hold the error text. An empty or
                // missing message shows no toast.
                uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
                if (uri != null && uri.length() > 0) {
                    Toast.makeText(Podcast_1610283831_0b1d79c2ef.this, uri, Toast.LENGTH_LONG).show();
                }
            }
        }
        
    }

    /**
     * Non-null only between registration in onStart and unregistration in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Applies results from the playlist manager service. Loaded and expanded playlists replace
     * this.playlist and are handed to the service. A missing saved playlist triggers an expansion.
     * Expansion results and expansion errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced. It is false when no service is bound, or
                // when the service holds a different non-null playlist. A service with a null
                // playlist counts as the same, so that service receives the new list.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                // Loaded playlists always get repeat OFF and SEQUENTIAL shuffle from these two
                // methods, whatever the saved file contained.
                Playlist.RepeatMode persistedRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode persistedShuffleMode = getShuffleMode();
                // The manager publishes its result through the same static slot that
                // savePlaylistFile and expandPlaylist write to.
                Playlist loadedPlaylist = Podcast_1610283831_0b1d79c2ef_PlaylistManager.getCurrentPlaylist();            
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = persistedRepeatMode;
                    playlist.shuffleMode = persistedShuffleMode;
                    
                    // syncPlaylist copies the service's current index and playback state into the
                    // new list, so the adapter shows the playing episode correctly.
                    syncPlaylist(playlist);
                    updateAdapter();
                    // The adopted playlist, with the repeat and shuffle modes applied above, is
                    // written back to the same JSON file.
                    savePlaylistFile();

                    // tell service to use the new playlist if it is running
                    if (samePlaylist) {
                        // samePlaylist can only be true when audioService is non-null, so this
                        // call cannot reach a null service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the track resources. Its
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();   // automatically expand playlist if it hasn't been expanded yet
            } else if ("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, except the file is not saved here,
                // because expandPlaylist asks the manager to save after expanding.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                
                Playlist.RepeatMode persistedRepeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode persistedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1610283831_0b1d79c2ef_PlaylistManager.getCurrentPlaylist();            
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = persistedRepeatMode;
                    playlist.shuffleMode = persistedShuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    
                    // if the old and new playlists are the same, switch playlists in the service
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
                
                // Runs even when the manager has no playlist, so the refresh indicator never stays
                // stuck after an expansion finishes.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        
    }

    private SetRingtoneReceiver ringtoneReceiver;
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
     * Creates the adapter on first use, or gives the existing one the current playlist and cache.
     * It then scrolls to the saved row and performs any pending autoplay. It returns at once while
     * recyclerView is null.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as item click, long click and context listener.
            // audioCacheService may still be null here; the cache connection supplies it later.
            PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this, playlist,  audioCacheService, 
                            R.layout.podcast_list_row_podcast_1610283831_0b1d79c2ef);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 theAdapter = (PlaylistAdapter2) recyclerView.getAdapter();

            if (theAdapter != null) {
                theAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    theAdapter.setCacheList(audioCacheService);
                }
            }
        }
        
        restoreListPosition();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = 
                        playlist.isSameAs(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped, or paused on another playlist.
                // A paused episode of this playlist is left paused rather than restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the request is used once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = 
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch once playlist and service exist. Without them, autoplay
            // stays pending for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row index saved by saveListPosition in this activity's own preferences,
     * defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     * showTrackInfo and onPrepareDialog rely on this.
     */
    private final Handler handler = new Handler();
    
    /**
     * Updates the seek bar and time label from the service. It reschedules itself every 1000 ms
     * only while the service reports playing, so it stops by itself when playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is still written to the seek bar, but the label shows "0:00"
                // instead of a formatted value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Finds the time view on first use and keeps it. The text is dropped when the layout has no
     * time_current view.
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
     * statusText is stored before the view lookup, so the text is still saved in instance state
     * when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set. Otherwise it is null.
     */
    private MenuItem refreshItem;
    /**
     * Means the animation must start once the refresh item exists. It is saved as
     * StartProgressWhenActionReady so the request survives recreation.
     */
    private boolean refreshing;
    /**
     * Set when the playlist is expandable. It decides whether the refresh menu item is kept or
     * removed.
     */
    private boolean needRefreshAction;
    
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        
        // When the menu item does not exist yet, the request is remembered. onCreateOptionsMenu
        // then calls this method again and starts the animation.
        refreshing = refreshItem == null;   // defer start of animation until item created
    }
    
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        
        // Cleared even without a menu item, so a deferred start does not fire after the work has
        // ended.
        refreshing = false;
    }
    
    /**
     * Owned by this activity, though it may be replaced by the service's own instance when both
     * are the same list. It is also handed to the manager and the episode activity through the
     * static setter.
     */
    private Playlist playlist;
    private CacheList cacheList;
    private AudioService audioService;

    /**
     * Static switch for the download and download-and-play entries in the row context menu.
     */
    private static boolean downloadOptionsEnabled = true;
    
    /**
     * Set from the default display in onCreate. It stays -1 if no display is returned.
     */
    int rotation = -1;
    /**
     * Read from the AutoPlayTrack intent extra. -1 means no track was requested. Both the
     * connection callback and updateAdapter use it once and reset it.
     */
    private int autoPlayTrack = -1;
    
    /**
     * True only when the bound service holds a playlist that isSameAs this one. It decides whether
     * prev and next go to the service and whether audio broadcasts are processed.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // adopts the service's current track and state when the service already plays this playlist
    private void syncPlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. When the service has no playlist, it
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // This compares the service list with the playlist field. Every shown caller
                // assigns the field to newPlaylist just before calling.
                if (!serviceList.isSamePlaylist(playlist)) {
                    // A service list that is neither isSamePlaylist with the field nor isSameAs
                    // the new list is left untouched, and the method returns before setPlaylist.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service list's own index is kept only if its item matches the item the
                    // service is actually playing. Otherwise the playing item is searched for in
                    // the new list, first as an item, then by uri. For example, index 3 holding X
                    // while the service plays X keeps 3; if the service plays Y and Y is at 5 in
                    // the new list, 5 is used.
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied whenever the service has a playlist, so the rows show the service's real
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Set by code in this class only to false. onServiceConnected and updateAdapter play track 0
     * while it is true.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set through the MivorioActivity base class. findViewById calls below
        // depend on the super call coming first.
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart, which registers all four receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(R.string.Podcast_1610283831_0b1d79c2ef_activity_title);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, which lets it skip a full layout on content
        // updates.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Looked up once per instance. It is used when share text falls back to the app name.
        if (appNameId == -1) {
            appNameId = AppUtils.getActivityIndex(this);
        }
        
        boolean gettingTrackInfo = false;
        // Restores track-info dialog state, the status text and refresh flags, using the same keys
        // that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            boolean isShowingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a track-info lookup was in progress. The playlist load below
            // then gets a maximum age of 0.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            
            trackInfoTitle = 
                    savedInstanceState.getString("TrackInfoTitle");
            
            trackInfoAlbum = 
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = 
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = 
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = 
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = 
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // Restores a deferred refresh animation, so onCreateOptionsMenu restarts it once the
            // refresh item exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. updateAdapter or the service connection consumes
            // the value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        // If the manager is already loading, its result will arrive as a broadcast and no new
        // request is sent.
        if (!Podcast_1610283831_0b1d79c2ef_PlaylistManager.isLoading(this)) {
            boolean isExpandable = Playlist.isExpandable(this, R.array.Podcast_1610283831_0b1d79c2ef_track_types,
                R.array.Podcast_1610283831_0b1d79c2ef_track_files); // any expandable tracks?
            playlistExpandable = isExpandable;
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000 is 86,400,000 ms, one day.
                loadPlaylistFile(showingTrackInfo || gettingTrackInfo ? 0 : 24*60*60*1000L);   // 24 hours
            } else {
                // A playlist with no expandable tracks is built straight from the resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same id that expandPlaylist gives its builder.
                playlistBuilder.id = "Podcast_1610283831_0b1d79c2ef/podcast_playlist_15";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast_1610283831_0b1d79c2ef_track_files,
                        R.array.Podcast_1610283831_0b1d79c2ef_track_titles,
                        R.array.Podcast_1610283831_0b1d79c2ef_track_descriptions,
                        R.array.Podcast_1610283831_0b1d79c2ef_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef_Episode";
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start while loading, expandability is worked out again. After recreation
            // the restored flags are kept.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Podcast_1610283831_0b1d79c2ef_track_types,
                    R.array.Podcast_1610283831_0b1d79c2ef_track_files); // any expandable tracks?
                playlistExpandable = isExpandable;
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh animation if an expansion is still running from before recreation.
            if (Podcast_1610283831_0b1d79c2ef_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads a banner into the content ad container.
        AdManager.loadBanner(this, adLayout);
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stays -1 when getDefaultDisplay returns null.
            rotation = display.getRotation();
        }
    }
    
    @Override
    public final void refreshAds() {
        // Reloads the banner after the base class refreshes ads.
        super.refreshAds();
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows goto_current_track only when the service holds this playlist and the playlist has
        // a current index. The result is -1 when nothing is current.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean enableGotoCurrentTrack = false;
            
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                
                boolean samePlaylist = playlist.isSameAs(serviceList);
                int currentIndex = playlist.getCurrentIndex();
                
                if (samePlaylist && currentIndex != -1) {
                    enableGotoCurrentTrack = true;
                }
            }
            
            gotoCurrentTrackItem.setVisible(enableGotoCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The share and refresh items are adjusted after inflation. The base class then finishes
        // building the menu.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Both branches pin the share item to the toolbar. The inner one also sets its
                // icon.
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
            // The item is looked up here so startRefreshAnimation can expand it, and a deferred
            // start is honoured immediately.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            // Without a refresh action the field is cleared too, so startRefreshAnimation only
            // records the flag.
            menu.removeItem(R.id.refresh);
        }
        
        return super.createOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items, and repeat items pressed with no playlist, fall through to the
        // superclass at the end.
        boolean handled = false;
        
        Intent intent;
        Playlist.RepeatMode repeatMode = null;
        
        switch (item.getItemId()) {
        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt, so updateAdapter can
            // restore it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Podcast_1610283831_0b1d79c2ef_activity_title);
            
            handled = true;
            break;
        case R.id.preferences:
            intent = new Intent(Podcast_1610283831_0b1d79c2ef.this, PodcastPreferences.class);
            
            startActivity(intent);
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                // Each repeat choice is applied silently. A null message means no toast.
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
        case R.id.stop:
            if (audioService != null) {
                // Stop is always reported as handled, even when no service is bound.
                startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.share:
            String message = "";
            // A prepared service supplies both title and uri. Its title is skipped when it is
            // empty or equals the no_track text. For example, title "Ep 1" and uri u give
            // "Listening to Ep 1 u" in the resource's wording.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && 
                    !title.equals(getString(R.string.no_track))) 
                {
                    message = getString(R.string.listening_to, title);
                }
                
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a prepared service, the playlist's current item is described instead.
                message = describeItem(playlist.getCurrentItem());
            }
            // Falls back to the app's name inside the listening_to text.
            if (message.length() == 0) {    // no message; use default
                message = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
            }
            
            // A plain-text send intent, which lets the user pick any sharing app.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            
            break;
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                
                boolean samePlaylist = playlist.isSameAs(serviceList);
                int currentIndex = playlist.getCurrentIndex();
                
                // Opens the episode screen at the current track only when the service holds this
                // playlist. Otherwise a toast explains there is none, and the item still counts as
                // handled.
                if (samePlaylist && currentIndex != -1) {
                    intent = new Intent(Podcast_1610283831_0b1d79c2ef.this, Podcast_1610283831_0b1d79c2ef_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    // The episode activity receives the playlist through this static slot. The
                    // intent carries only the index.
                    Podcast_1610283831_0b1d79c2ef_PlaylistManager.setCurrentPlaylist(playlist);
                    
                    startActivity(intent);
                    
                    handled = true;
                }
                
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            
            handled = true;
            break;
        default:
            break;
        }
        
        // Handled items return true without consulting the superclass.
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Sends an EXPAND request with the four track resource ids and the playlist file name, asking
     * the manager to save after expanding. No tracks are added to the builder here; the manager
     * fills the playlist from the arrays. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // load files async (results will be returned by broadcast receiver)
        Intent expandIntent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast_1610283831_0b1d79c2ef_PlaylistManager.class);
        
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast_1610283831_0b1d79c2ef/podcast_playlist_15";
        playlistBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef_Episode";
        
        // Seeds the manager's static slot with an empty playlist carrying the id and modes before
        // the service starts.
        Podcast_1610283831_0b1d79c2ef_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Podcast_1610283831_0b1d79c2ef_track_files);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Podcast_1610283831_0b1d79c2ef_track_titles);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Podcast_1610283831_0b1d79c2ef_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Podcast_1610283831_0b1d79c2ef_track_types);
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", "Podcast_1610283831_0b1d79c2ef_playlist.json");
        expandIntent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(expandIntent);
        // Stopped again by the PLAYLIST_EXPANDED broadcast, or by an ERROR broadcast with status
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Reacts to playback broadcasts only while the service plays this playlist. State changes
     * redraw the rows, position changes move the seek bar and time label, and errors replace the
     * track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another activity's playlist are dropped before the action is read.
            if (!isPlayingPlaylist()) {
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
                // update position
                if (seekBar != null) {
                    // A missing extra reads as 0, which moves the bar to the start and shows 0:00
                    // through TimeFormatter.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
                
                if (errorMessage != null) {
                    // A null message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
        
    }
    
    /**
     * Lower-cases the fixed type and appends a suffix. "Podcast" becomes "podcast_event".
     */
    private static String getEventName() {
        String type = "Podcast";
        type = type.toLowerCase();
        
        return type + "_event";
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id. An unknown id does nothing.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and restarts at the current index, or at
                // 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
                startService(playIntent);
                getEventName();
                getString(R.string.Podcast_1610283831_0b1d79c2ef_activity_title);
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
            // While the service plays this playlist, prev and next become service rewind and skip
            // actions. Otherwise only the local current index moves and the rows are redrawn. With
            // no playlist, a toast is shown.
            if (isPlayingPlaylist()) {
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
            if (isPlayingPlaylist()) {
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // A null playlist or repeat mode counts as OFF. Each click steps OFF → ONE_TRACK →
            // ALL_TRACKS → OFF and shows the matching toast.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        
        Intent intent = new Intent(Podcast_1610283831_0b1d79c2ef.this, Podcast_1610283831_0b1d79c2ef_Episode.class);
        
        // CLEAR_TOP reuses an existing episode activity in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode activity reads the playlist from this static slot. It must be set before
        // launch.
        Podcast_1610283831_0b1d79c2ef_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode activity is started by the ActivityLauncher passed to
        // AdManager.showInterstitial.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task and dropping pendingItem stops a late callback from showing a
        // dialog on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The scroll position and playback state are saved on every pause, so restoreListPosition
        // finds them on return.
        super.onPause();
        
        saveListPosition();
        retainingInstance = false;
    }
    
    /**
     * Stores the first fully visible row, the playlist's playback state and its current track in
     * this activity's preferences. commit writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list. 0 is saved
            // instead. A first fully visible row of 7 saves 7.
            if (listPosition == -1) {
                listPosition = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    
                    if (playlist != null) {
                        // The state is stored as its enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Step two of setting a sound: ensures storage write permission, then calls setAsSound. The
     * request type doubles as the permission request code (1 ringtone, 2 notification, 3 alarm),
     * so onRequestPermissionsResult can map the answer back. The pending fields carry the type and
     * track across the asynchronous dialog and permission callbacks.
     */
    private void requestSoundPermission(final int requestType, final int itemId) {
        pendingSoundType = requestType;
        pendingTrack = itemId;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
            PackageManager.PERMISSION_GRANTED) 
        {
            // When the system says a rationale should be shown, the user sees an explanation
            // first. Only OK continues to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                // show rationale
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pending type is used as the request code, so the
                                // result arrives under 1, 2 or 3.
                                ActivityCompat.requestPermissions(Podcast_1610283831_0b1d79c2ef.this, 
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                    pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel, any other button and dismissing the dialog all reset the
                                // pending request to -1.
                                pendingSoundType = -1;  // cancel operation
                                pendingTrack = -1;
                                break;
                            default:
                                pendingSoundType = -1;  // cancel operation
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }, 
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;  // cancel operation
                            pendingTrack = -1;
                        }
                    });
                
                // waiting for user to take action (will continue in callback)
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // permission already granted
            switch (requestType) {
            // Permission is already held, so the sound is set at once. The pending fields are
            // cleared straight after.
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            
            pendingSoundType = -1;  // completed operation
            pendingTrack = -1;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the sound type passed to requestSoundPermission, and
        // pendingTrack holds the row.
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            // Codes other than 1 to 3 go to the superclass. The pending fields below are cleared
            // in that case too.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // finished permissions check...stop operation
        pendingSoundType = -1;
        pendingTrack = -1;
    }
    
    /**
     * -1 means no sound request is waiting. onActivityResult resumes only when both fields are
     * set.
     */
    private int pendingSoundType = -1;
    private int pendingTrack = -1;
    /**
     * Step one of setting a sound when the app cannot write system settings. A confirm dialog
     * leads to the system write-settings screen. The answer comes back through onActivityResult
     * with request code 50.
     */
    private void requestSettingsPermission(final int requestType, final int itemId) {
        pendingSoundType = requestType;
        pendingTrack = itemId;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev468896.app507958"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CHECK_REQUEST_CODE);
                        // waiting for user to take action (will continue in callback)
                        break;
                    default:
                        pendingSoundType = -1;  // cancel operation
                        pendingTrack = -1;
                        break;
                    }
                }
            }, 
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingSoundType = -1;  // cancel operation
                    pendingTrack = -1;
                }
            });
    }
    
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23. Earlier versions have no such runtime
        // check, so the method returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Kept apart from the sound request codes 1 to 3 that the storage permission requests use.
     */
    private static final int WRITE_SETTINGS_PERMISSION_CHECK_REQUEST_CODE = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used; the decision rests on canWriteSettings. If writing is now
        // allowed, the flow moves on to the storage permission step with the stored type and row.
        // Otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_CHECK_REQUEST_CODE) {
            // retry settings
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrack != -1) {
                    requestSoundPermission(pendingSoundType, pendingTrack);
                }
            } else {
                pendingSoundType = -1;  // cancel operation
                pendingTrack = -1;
            }
        }

        // Called for every result, including this one, so the base class also sees it.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rows add their entries with the playlist position as item id and the action as group id.
        // Selecting group 14 at row 5, for example, calls playTrack(5).
        int id = item.getItemId();
    
        // Each listed group returns true, even when its guard stops it from acting. Unknown groups
        // and id -1 go to the superclass.
        if (id != -1) {
            switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem(id);
                    if (menuItem != null) {
                        // onPrepareDialog reads pendingItem when the progress dialog is shown and
                        // starts the matching info task.
                        pendingItem = menuItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 1:
                // ringtone
                if (allowRingtone) {
                    // Write-settings access is checked first. The storage permission is only
                    // requested once settings can be written.
                    if (canWriteSettings()) {
                        requestSoundPermission(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                // notification
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                // alarm
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if (allowShare) {
                    // Share text comes from describeItem. An empty result falls back to the app
                    // name.
                    String message = "";
                    
                    Intent intent = null;
                    
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            message = describeItem(item2);
                            
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId));
                            }
                            
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    
                    // Only remote tracks that are not live streams can be downloaded.
                    if (item2 != null && item2.isRemote() &&
                        !item2.trackType.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        // The play request built here is handed to the cache service with the
                        // download. The same pending intent is used on the direct path and on the
                        // intent path.
                        PendingIntent playerPendingIntent = getPlayPendingIntent(this, playlist, id, 
                            item2.title, requestCode);
    
                        if (playerPendingIntent != null) {
                            // With no bound cache service, the cache service is started with a
                            // DOWNLOAD intent instead of called directly.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, playerPendingIntent);
                            } else {
                                Intent downloadAndPlayIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), AudioCacheService.class);
                                
                                downloadAndPlayIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item2.uri);
                                downloadAndPlayIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
                                downloadAndPlayIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", playerPendingIntent);
                                startService(downloadAndPlayIntent);
                            }
                            
                            getEventName();
                            getString(R.string.Podcast_1610283831_0b1d79c2ef_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    
                    if (item2 != null && item2.isRemote() &&
                        !item2.trackType.isLiveStream())
                    {
                        Intent downloadIntent;
                        // Without a bound cache service, the download is requested by intent with
                        // AUTOPLAY false. Otherwise it is called directly.
                        if (audioCacheService == null) {
                            downloadIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, 
                                getApplicationContext(), AudioCacheService.class);
                            
                            downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(item2.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // stream or play 
                playTrack(id);
                getEventName();
                getString(R.string.Podcast_1610283831_0b1d79c2ef_activity_title);
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist. Other rows do nothing.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        
                        Intent playIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        
                        Intent playIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 18:
                // rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;

                    // For the playing row, the service seeks to 0 and the stored progress is
                    // reset. For any other row, only the stored progress is reset, so playTrack
                    // later sends SEEK_TO 0 and starts over.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);   // rewind to beginning
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        // set cache position to zero to start over next time
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        rewound = true;
                    }
                    // The rows are redrawn only when something was reset, so the rewind entry and
                    // progress display update.
                    if (rewound) {
                        RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                        if (theAdapter != null) {
                            theAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null) {
                        // Deletion goes through an intent when the cache service is not bound.
                        // Otherwise it is called directly.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, 
                                getApplicationContext(), AudioCacheService.class);
                            
                            intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item2.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(item2.uri);
                        }                        
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            
            return true;
        }
        
        return super.onContextItemSelected(item);
    }

    @Override
    public void onStart(){
        super.onStart();

        // Read on every start, so preference changes made while the activity was hidden take
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Both flags are checked, so a bind already in progress from playTrack is not repeated.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent playerServiceIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, this, AudioService.class);
            playerServiceIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
            bindService(playerServiceIntent, audioServiceConnection, 
                BIND_AUTO_CREATE);
        }

        // bind cache service
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheServiceIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START", null, 
                    getApplicationContext(), AudioCacheService.class);
            // Starting before binding keeps the cache service running as a started service after
            // onStop unbinds it.
            startService(cacheServiceIntent);
            
            // BIND_IMPORTANT gives the cache service the priority of a foreground client while
            // bound.
            bindService(cacheServiceIntent, cacheServiceConnection,
                    BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.switchTo("Podcast_1610283831_0b1d79c2ef_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so the pairs stay balanced.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter. Only broadcasts whose categories all
            // appear in the filter are delivered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef.PlaylistManager.broadcast.ERROR");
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

        // Saves an expandable playlist unless the manager is already saving one. A non-expandable
        // playlist is rebuilt from resources in every onCreate and is not saved.
        if (playlistExpandable && !Podcast_1610283831_0b1d79c2ef_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        
        // Cancelling stops the loop at the next item. onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds while a bind is still pending, since the bind was already requested from
        // this context.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        
        PlaylistAdapter2 theAdapter =  (PlaylistAdapter2) recyclerView.getAdapter();
        if (theAdapter != null) {
            // The adapter must stop using the cache service before that service is unbound below.
            theAdapter.setCacheList((CacheList) null);
        }
        
        // release cache service before unbinding
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            // Clearing the reference lets every null check treat the cache as unavailable until
            // the next connection.
            audioCacheService = null;
        }
        
        // The four receivers are unregistered only after both services are unbound.
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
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
        
        // Views are dropped so the next start finds them again, and the refresh animation is
        // stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Set in onCreate before onStart, which is the first method to register receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * -1 until onCreate looks it up with AppUtils.getActivityIndex.
     */
    int appNameId = -1;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // The keys must match those that onCreate reads, including "LastBad7Html". The pending
        // item is stored only when one exists.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read live only while the dialog shows. Otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so a refresh animation requested before the menu existed is restarted after
        // recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is going through a configuration change. onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only expandable playlists are refreshed on return. EXPANDED triggers a new expansion,
        // SAVED reloads the file with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1610283831_0b1d79c2ef_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // refresh list
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload list
                loadPlaylistFile(24*60*60*1000L);
            }
        }
    }

    @Override
    protected final void onPositionChanged(int index, int previousIndex) {
        if (index != -1) {
            selectedIndex = index;
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads depend on the static adConfig, using the key "none".
        return adConfig.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isSubActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // Returns the class names listed in the activity_000_classes string array.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast_1610283831_0b1d79c2ef_activity_title);
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id is the action that
     * onContextItemSelected handles, and its item id is the row position. With no bound cache
     * service, only the header and share are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote tracks that are not local files and not yet cached get download and
                // stream entries. Local or cached tracks get play, control and delete entries. For
                // example, a remote, uncached, idle episode shows download and play, download,
                // stream, rewind if progress is stored, and share.
                if (item != null && item.isRemote() && 
                    !item.isLocalFile() &&
                    !audioCacheService.isAvailable(item.uri))
                {
                    // add download and download and play if available
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
                        // Download entries are hidden while the track is queued, downloading,
                        // downloaded or playing.
                        boolean downloadable = cacheState != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (downloadable) {
                            // Download and play is also hidden while the track is streaming. Plain
                            // download stays available.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                // only allow if item is not currently streaming
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    
                    // Only a download that is in progress can be cancelled.
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    
                    // add stream if we are not already streaming
                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                    // Stream is hidden while the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (streamable) {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                       
                    // isCurrentTrack implies audioService is non-null, so the audioService calls
                    // below are reached only with a service.
                    boolean samePlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(position);
                    
                    // For remote tracks, the pause and stop entries use the service's live state.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        // pause current track
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        // stop current stream
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    
                        // rewind current stream
                        if (audioService != null && audioService.getPosition() > 0) {
                            // Rewind for the current track requires a positive playback position.
                            // For other rows it requires stored progress above 0.
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean samePlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(position);
                    
                    // For local or cached tracks, the pause, stop and play entries use the
                    // playlist's own playback state, which syncPlaylist copies from the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is the current track and is already Playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        // play local content
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is offered while the current track is Playing or Preparing. Stop
                        // is offered in any state other than Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            // pause current track
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            // stop current stream
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        
                        // rewind current stream
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    
                    // Delete appears only when a cached copy is available.
                    if (item != null && audioCacheService.isAvailable(item.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            
            // Share is added whenever it is allowed, even for a row without an item.
            if (allowShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    private CacheTask cacheTask;
    
    private static boolean isStorageMounted() {
        // Returns true only when the external storage state is exactly MEDIA_MOUNTED. Read-only
        // and other states count as unmounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean differsFromLastBad(String src) {
        // A null source returns false. Otherwise it returns true unless the source equals the last
        // remembered bad value.
        return src != null && !src.equals(lastBadHtml);
    }

    private boolean isFileCached(String path) {
        // The name is resolved to a path by the cache service, and the file is then checked on
        // disk. CacheTask calls this from its background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Runs the checks in order: storage mounted, playlist present, valid index, not a live stream,
     * and a cellular radio for ringtones. If all pass, SetRingtoneService receives the item, its
     * folder and the sound type. Each failed check shows its own toast and stops.
     */
    private void setAsSound(int itemId, int soundType) {
        // check for external storage mounted
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // Only the ringtone type needs a phone radio. Notification and alarm sounds
                    // are allowed on devices without one.
                    if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, 
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // create ringtone etc. using SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio. Only a reported PHONE_TYPE_NONE
        // blocks ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private String getSoundName(int soundType) {
        String typeName = null;
        
        // Maps the three RingtoneManager types to display names. Any other value throws
        // IllegalArgumentException.
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        
        return typeName;
    }

    /**
     * Dialog ids for the managed dialog API: 3 is the progress dialog shown while info loads, and
     * TRACK_INFO_DIALOG (2) shows the result.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * The item whose info is being fetched. It is saved across recreation and cleared once the
     * info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    InfoTask infoTask;
    /**
     * Declared volatile, so a write on one thread is visible to reads on any other.
     * differsFromLastBad compares stream uris against it.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll view.
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            
            dialog = builder
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case GET_TRACK_INFO_DIALOG:
            // An indeterminate progress dialog. Cancelling it stops the info task and removes the
            // dialog, so the next showDialog builds a fresh one and onPrepareDialog starts a new
            // task.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface arg0) {
                    // Cleanup happens only when a task exists. A cancel after the task has
                    // finished leaves pendingItem as it is.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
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
    
    int trackInfoScrollY;
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task and pending item are cleared at once. The UI work is posted to the main-thread
        // handler, so info callbacks can call this from any thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown. Scroll is
                    // reset to the top for a new track.
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata counts only when it is non-null and not the object returned by
        // StreamMetadata.empty(). Only then are the stream title and listener statistics added.
        boolean shoutcast = metadata != null && 
                metadata != StreamMetadata.empty();
        if (shoutcast) {
            // The platform line separator is used between lines. A title "Live" with stream title
            // "Song" becomes "Live", a blank line, then "Song".
            String endl = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle += endl;
                trackInfoTitle += endl;
                trackInfoTitle += metadata.getStreamTitle();
            }
            trackInfoShoutcast = "";
            
            int resId;
            // Any non-zero online value shows the online text. 0 shows the offline text.
            if (metadata.online != 0) {
                resId = R.string.metadata_status_online;
            } else {
                resId = R.string.metadata_status_offline;
            }
            String online = getString(resId);
            trackInfoShoutcast += online;
    
            // The status block is built line by line: online state, current and unique listeners,
            // peak, maximum and bitrate, each from a formatted string resource.
            String listeners = getString(R.string.metadata_current_listeners, 
                metadata.currentListeners, metadata.uniqueListeners);
            trackInfoShoutcast += endl;
            trackInfoShoutcast += listeners;
            
            String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            trackInfoShoutcast += endl;
            trackInfoShoutcast += peak;
    
            String max = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            trackInfoShoutcast += endl;
            trackInfoShoutcast += max;
    
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast += endl;
            trackInfoShoutcast += bitrate;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections. Only
        // title, stream status and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    View trackInfoView;
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title falls back to the track_has_no_title text.
                String text = trackInfoTitle;
                if (text == null || text.length() == 0) {
                    text = getString(R.string.track_has_no_title);
                }
                titleText.setText(text);
            }
    
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
    
            // Each section's heading, divider and text are shown together when its text is
            // non-empty, and all three are set to GONE otherwise. Album, year, stream status and
            // description follow the same pattern below.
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
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                    // The saved scroll offset is applied in a posted runnable, so it runs after
                    // the new description has been laid out. It is restored only when a
                    // description exists.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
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
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Starts the info lookup suited to the item's kind. Each task calls showTrackInfo when
            // it finishes.
            final AudioItem item = pendingItem;
            
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose uri matches lastBadHtml is not fetched again. It shows
                    // at once with empty metadata.
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        // Live streams use a callback object from a separate class that holds this
                        // activity and the item.
                        InfoTask.Callback callback = new Podcast_1610283831_0b1d79c2ef_ShowTrackInfoCallback(Podcast_1610283831_0b1d79c2ef.this, item);
                    
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    InfoTask.Callback callback = new InfoTask.Callback() {
                        @Override
                        public void onInfoReady(StreamMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Assets are opened through the AssetManager, prefixed with the playlist
                    // folder when one is set. Folder "audio" and uri "ep1.mp3" give
                    // "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor.
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the info dialog still appears, with
                            // empty metadata, through a posted call.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }});
                            }
                        }                
                    } else {
                        // Tracks that are not assets are read by FileInfoTask, using their uri.
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // No pending item, for example after cancellation, so the progress dialog is
                // removed in a posted runnable instead of being left open.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }});
                }
            }
        }
    }
    
    /**
     * Shown by showTrackInfo and filled by onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    
    /**
     * The same click listener serves OK and Cancel, so each listener switches on which
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String text, 
        DialogInterface.OnClickListener onClickListener, 
        DialogInterface.OnCancelListener onCancelListener) 
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        
        builder
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Decides whether the playlist comes from the manager's load or expand, or is built directly.
     * When true, onStop saves the file and onRestart refreshes it. It is saved in instance state
     * as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    // brings the cache state of every playlist item in line with the files and the audio service
    final class CacheTask extends AsyncTask {
        /**
         * doInBackground reads playlist and audioService directly and takes audioCacheService once
         * at the start. Those fields can change on the main thread while it runs.
         */
        public CacheTask() {}

        /**
         * With a service bound, each entry's availability is fixed, queued items are
         * auto-downloaded, stale playing entries are stopped, and the service's current item gets
         * its live state. Without a service, only availability is fixed. It returns whether any
         * entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = playlist;
            AudioCacheService cacheService = audioCacheService;
            boolean changed = false;
            // Nothing is done without a playlist and a cache service, and the result is false.
            if (list != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks cancellation before each item, so onStop's cancel stops it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only uris the cache already knows are reconciled. Other items are
                            // skipped apart from the current-item step below.
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An available entry whose file is gone, or whose cache is
                                // disabled, is marked unavailable.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && isFileCached(cacheItem.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked available becomes
                                    // available if its file exists. Otherwise it is reset to NONE.
                                    if (cacheEnabled && isFileCached(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued remote tracks that are not live
                                // streams are downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its stored state and is not counted as a change.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only availability is reconciled: valid entries are
                    // skipped, stale ones are marked unavailable, and DOWNLOADED ones are made
                    // available or reset to NONE.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (cacheEnabled && isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                } else {
                                    // Unavailable entries other than DOWNLOADED are left unchanged
                                    // here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isFileCached(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread. The rows are redrawn only when the task was not cancelled
            // and something changed.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
