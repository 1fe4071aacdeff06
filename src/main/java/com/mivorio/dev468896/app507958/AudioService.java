/*
 * Runs one MediaPlayer for one Playlist at a time. Screens bind and call setPlaylist, or send
 * play, pause, stop, skip and rewind actions to onStartCommand. startTrack resets the player,
 * picks a source (a downloaded copy, an asset, a URL or a content URI) and prepares it
 * asynchronously. onPrepared then applies any pending seek and starts playback, and each completed
 * track advances the playlist. Every state change goes to the MediaSession and out as local
 * broadcasts, while a foreground notification carries the now-playing text. A static instance lets
 * the playlist managers swap in freshly loaded playlists on the main thread.
 */
package com.mivorio.dev468896.app507958;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Plays the bound Playlist with a MediaPlayer. The screens bind with audio.action.START, hand over
 * the playlist with setPlaylist and drive the player with the getActionX() intents; the service
 * reports back with local broadcasts (PKG.broadcast.*). SoundboardService overrides the hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * setPlaybackState copies this into playlist.playbackState, and its name travels in
     * STATE_CHANGED broadcasts.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Whether this service holds focus, so that requestAudioFocus and abandonAudioFocus call the
     * AudioManager only when the state would change.
     */
    enum FocusState { FOCUSED, UNFOCUSED }

    private static final String PKG = "com.mivorio.dev468896.app507958";
    static final String ACTION_START = PKG + ".audio.action.START";
    static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PKG + ".extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PKG + ".extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = PKG + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PKG + ".extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PKG + ".extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + ".extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PKG + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PKG + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PKG + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    /**
     * While a track plays, the screens get a POSITION_CHANGED broadcast about once a second.
     */
    private static final int PROGRESS_INTERVAL_MS = 1000;

    /** The live instance, for the static playlist notifications from the playlist managers. */
    private static volatile AudioService instance;

    /** Which kind of screen drives the player: 0 for the audio screens, 2 for the podcast screens. */
    public int playerType;
    /** Index of the current track in the playlist, -1 before the first play. */
    public int currentIndex = -1;
    /**
     * Change this only through setPlaybackState, which also updates the playlist, the media
     * session and the screens.
     */
    public PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * Owns the MediaPlayer; its hasCommand answer is checked before each seek, start and pause.
     */
    PlayerCommands playerCommands;
    AudioFocusListener audioFocusListener;
    FocusState audioFocusState = FocusState.UNFOCUSED;

    private Playlist playlist;
    private AudioItem currentItem;
    /** Whether a downloaded copy of a remote track is played instead of streaming it. */
    private boolean active;
    /**
     * True while the current track plays from a downloaded file. startTrack sets it and stop
     * clears it.
     */
    private boolean playingFromCache;
    /**
     * Milliseconds to seek to once the player is prepared. startTrack sets it, seekTo stores it
     * while Preparing, and onPrepared applies it and sets it back to 0.
     */
    private int pendingSeek;
    /**
     * Set on a transient focus loss only if playback was running, so the next focus gain resumes
     * only in that case.
     */
    private boolean resumeOnFocusGain;
    /**
     * True while startForeground is in effect, so setNotificationText reposts the notification
     * only while it is shown.
     */
    private boolean foreground;
    private String notificationText = "";
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    private MediaSession mediaSession;
    /**
     * Main-thread handler: it runs the progress ticks and the playlist swaps posted from worker
     * threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** A play request waiting for its playlist to be loaded (autoplay after a download). */
    private Intent pendingPlay;
    /**
     * Registered only while pendingPlay waits; cancelPendingPlay unregisters it.
     */
    private BroadcastReceiver playlistLoadedReceiver;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The tick stops rescheduling itself once playback leaves Playing, and startPlayer
            // posts it again.
            if (playbackState == PlaybackState.Playing) {
                onPlaybackProgress(itemJson(getCurrentItem()), getDuration());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * Registered only between onSessionStart and onSessionEnd. When the audio output becomes
     * noisy, for example headphones unplugged, playback pauses and focus is given up.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause(true);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static playlist callbacks can reach this instance as soon as it
        // exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusListener = new AudioFocusListener();
        mediaSession = new MediaSession(this, "AudioService");

        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        // A partial wake lock keeps the CPU running while the screen is off and the player is
        // playing.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    onBufferingStarted();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    onBufferingEnded();
                }
                // false: these events are only watched, not handled.
                return false;
            }
        });
        playerCommands = new PlayerCommands(player, this, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // AUTOMATIC rather than skip's MANUAL, so the playlist's rules for a track that
                // ended on its own apply.
                next(Playlist.AdvanceMode.AUTOMATIC);
            }
        }, new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(getString(R.string.audio_error_playing, getTrackTitle()));
                // true tells MediaPlayer the error is handled, so it does not call the completion
                // listener as well.
                return true;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW lets the player notification appear without a sound.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // stop runs while the player still exists, so focus, the foreground state and the noisy
        // receiver are released first.
        stop();
        cancelPendingPlay();
        playerCommands.release();
        mediaSession.release();
        // A newer instance may already hold the slot, so it is cleared only if it still points
        // here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                // START only records the player type, keeping the old one when the extra is
                // missing, and plays nothing.
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            } else if (getActionPlay().equals(action)) {
                play(intent);
            } else if (getActionPause().equals(action)) {
                pause(true);
            } else if (getActionStop().equals(action)) {
                stop();
            } else if (getActionSkip().equals(action)) {
                skip();
            } else if (getActionRewind().equals(action)) {
                rewind();
            }
        }
        // NOT_STICKY: a service the system kills is not restarted with a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * The action strings come from overridable methods, and onStartCommand compares against these
     * calls, so a subclass can use its own actions.
     */
    public String getActionPlay() {
        return PKG + ".audio.action.PLAY";
    }

    public String getActionPause() {
        return PKG + ".audio.action.PAUSE";
    }

    public String getActionStop() {
        return PKG + ".audio.action.STOP";
    }

    /** Next track. */
    public String getActionSkip() {
        return PKG + ".audio.action.SKIP";
    }

    /** Previous track. */
    public String getActionRewind() {
        return PKG + ".audio.action.REWIND";
    }

    // ---- playlist ----

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The current track keeps its index in the new playlist (-1 if that list does not hold it). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Example: the current track at index 3 in the old list and index 5 in the new one keeps
        // playing, now counted as index 5.
        currentIndex = playlist != null && currentItem != null ? playlist.indexOf(currentItem) : -1;
    }

    /** Podcast screens pass true: a downloaded copy of a remote track is played instead of the URL. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF is reported and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A freshly loaded copy of the playing playlist replaces it (see updatePlaylist). */
    public static void onPlaylistLoaded(Playlist playlist) {
        updatePlaylist(playlist);
    }

    /** Called with the expanded playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        updatePlaylist(playlist);
    }

    /**
     * The playlist managers call this on their worker thread, so the live instance takes the
     * playlist on the main thread: if it plays the same logical playlist, or waits for it to
     * autoplay a track.
     */
    private static void updatePlaylist(final Playlist loaded) {
        // instance is read once into a local, so an onDestroy clearing it meanwhile cannot null it
        // halfway through.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        // The checks run on the main thread, where playlist and pendingPlay are otherwise changed.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                boolean same = service.playlist != null && service.playlist.isSameAs(loaded);
                boolean awaited = service.pendingPlay != null
                        && matchesId(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID), loaded);
                // The playlist is swapped only when it is the same logical playlist with changed
                // contents, or the one a waiting play asked for. That swap is what lets the
                // PLAYLIST_LOADED receiver find a match.
                if ((same && !service.playlist.isSamePlaylist(loaded)) || awaited) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /** The screens send either the playlist id or the owner screen's class name. */
    private static boolean matchesId(String id, Playlist playlist) {
        // Only exact string matches count: a prefix of the id does not match.
        return id != null && playlist != null && (id.equals(playlist.id) || id.equals(playlist.ownerClassName));
    }

    // ---- state ----

    public AudioItem getCurrentItem() {
        // Never null: before the first track, callers get AudioItem.empty().
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is loaded in the player (position and duration are known). */
    public boolean isPrepared() {
        return playerCommands.hasCommand(PlayerCommands.Command.SEEK_TO);
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        // A remote track playing from its downloaded copy does not count as streaming.
        return !isStopped() && currentItem != null && currentItem.isRemote() && !playingFromCache;
    }

    public boolean isPlayingFromCache() {
        return !isStopped() && playingFromCache;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // Falls back to the uri's last path segment; for example, a uri ending in /ep12.mp3 gives
        // ep12.mp3.
        return currentItem.uri != null ? Uri.parse(currentItem.uri).getLastPathSegment() : "";
    }

    /** Milliseconds. */
    public int getPosition() {
        return playerCommands.getPosition();
    }

    /** Milliseconds. */
    public int getDuration() {
        return playerCommands.getDuration();
    }

    public void seekTo(int millis) {
        // A seek made before preparation finishes is kept for onPrepared; in any other state
        // without SEEK_TO it is dropped.
        if (playerCommands.hasCommand(PlayerCommands.Command.SEEK_TO)) {
            playerCommands.seekTo(millis);
            // The new position is sent at once instead of waiting for the next progress tick.
            broadcastPosition(millis);
        } else if (playbackState == PlaybackState.Preparing) {
            pendingSeek = millis;
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Keeps the playlist's own state field in step with the service's state.
            playlist.playbackState = state;
        }
        // Playing and Paused use the overridable codes, Preparing maps to BUFFERING, and Stopped
        // maps to STOPPED.
        int code = state == PlaybackState.Playing ? getPlayingStatusCode()
                : state == PlaybackState.Paused ? getPausedStatusCode()
                : state == PlaybackState.Preparing ? android.media.session.PlaybackState.STATE_BUFFERING
                : android.media.session.PlaybackState.STATE_STOPPED;
        mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder()
                .setState(code, getPosition(), 1f).build());
        // The session is active in every state except Stopped.
        mediaSession.setActive(state != PlaybackState.Stopped);

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PKG + ".extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // getCurrentItem rather than currentItem, so the extra is never null.
        intent.putExtra(PKG + ".extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /** Code the media session reports while playing. */
    int getPlayingStatusCode() {
        return android.media.session.PlaybackState.STATE_PLAYING;
    }

    /** Code the media session reports while paused. */
    int getPausedStatusCode() {
        return android.media.session.PlaybackState.STATE_PAUSED;
    }

    /** The now-playing text: shown in the notification and sent to the screens. */
    void setNotificationText(String text) {
        notificationText = text;
        // Before onSessionStart or after onSessionEnd, only the broadcast goes out.
        if (foreground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_player_notification, buildNotification());
        }
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PKG + ".extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        // Without a playlist title, the notification shows the app name.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setContentText(notificationText)
                .setOnlyAlertOnce(true)
                .setContentIntent(ownerScreenIntent())
                .build();
    }

    /** Opens the screen that owns the playlist: its ownerClassName, or the screen part of its id. */
    private PendingIntent ownerScreenIntent() {
        if (playlist == null || playlist.id == null) {
            // With no playlist id, the notification gets no tap action.
            return null;
        }
        // Example: id "Podcasts/feed" with no ownerClassName opens PKG + ".Podcasts".
        String screen = playlist.ownerClassName != null ? playlist.ownerClassName : PKG + "." + playlist.id.split("/")[0];
        Intent intent = new Intent().setClassName(this, screen).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // UPDATE_CURRENT replaces the extras of the earlier PendingIntent with request code 0.
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private String statusText(int res) {
        // Gives "<track title> (<status string>)".
        return getTrackTitle() + " (" + getString(res) + ")";
    }

    // ---- commands ----

    /**
     * TRACK_INDEX (default: the current track) of the bound playlist; the current track goes on
     * (resumes if paused) instead of starting over. With PLAYLIST_ID naming a playlist the service
     * does not hold, PLAYLIST_LOAD_INTENT is fired and the request waits for the manager's
     * PLAYLIST_LOADED broadcast.
     */
    void play(Intent intent) {
        // Both the player type and the cache choice are read from each play request; the player
        // type is kept when the extra is missing.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        active = playerType == 2; // the podcast screens (type 2) play their downloaded copies
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request naming a playlist other than the bound one is deferred as a whole, and play
        // runs again once that playlist arrives.
        if (playlistId != null && !matchesId(playlistId, playlist)) {
            awaitPlaylist(intent);
            return;
        }
        if (playlist == null) {
            return;
        }
        // Default index: the service's current track, otherwise the playlist's own current index.
        // Example: no TRACK_INDEX and currentIndex 2 plays index 2.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, currentIndex >= 0 ? currentIndex : playlist.getCurrentIndex());
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // The same track is not restarted while the service is not stopped. A SEEK_TO of 0 or more
        // moves it and a paused track resumes, while a track still Preparing is left to
        // onPrepared.
        if (!isStopped() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            currentIndex = index;
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            resume();
        } else {
            // An absent SEEK_TO (-1) becomes 0, the start of the track.
            startTrack(index, Math.max(seekTo, 0));
        }
    }

    private void awaitPlaylist(Intent intent) {
        // Only one request waits at a time; a new one drops the earlier request and its receiver.
        cancelPendingPlay();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || prefix == null) {
            // Without a load intent or a manager prefix, the request is dropped.
            return;
        }
        pendingPlay = intent;
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                Intent request = pendingPlay;
                // Plays only once the bound playlist matches, which updatePlaylist arranges on
                // this same thread; otherwise the request keeps waiting.
                if (request != null && matchesId(request.getStringExtra(EXTRA_PLAYLIST_ID), playlist)) {
                    // Cleared before play(request), so play starts with no waiting request and no
                    // registered receiver.
                    cancelPendingPlay();
                    play(request);
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        if (intent.getStringExtra(EXTRA_TITLE) != null) {
            // The requested title shows as the now-playing text while the playlist loads.
            setNotificationText(intent.getStringExtra(EXTRA_TITLE));
        }
        try {
            // Sent after the receiver is registered, so an early PLAYLIST_LOADED is not missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPendingPlay();
        }
    }

    private void cancelPendingPlay() {
        pendingPlay = null;
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    private void startTrack(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // A missing playlist, or an index with no item, ends the session instead of leaving
            // the old track loaded.
            stop();
            return;
        }
        // Read before the state becomes Preparing, to tell whether this call starts a new session.
        boolean newSession = isStopped();
        handler.removeCallbacks(progressTask);
        // MediaPlayer accepts setDataSource only in its Idle state, which reset returns it to.
        playerCommands.reset();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        if (newSession) {
            // The service goes foreground before Preparing is broadcast, so the notification
            // already exists.
            onSessionStart();
        }
        setPlaybackState(PlaybackState.Preparing);
        setNotificationText(statusText(R.string.audio_notification_preparing));
        onTrackChanged(item.uri);
        requestAudioFocus();
        try {
            // Only an active (podcast) player with a downloadable track looks for a downloaded
            // copy.
            String cached = active && item.isDownloadable() ? cachedPath(item) : null;
            playingFromCache = cached != null;
            if (cached != null) {
                playerCommands.player.setDataSource(cached);
            } else if (item.isAsset()) {
                // Assets live under the playlist's folder; for example, folder "sounds" and uri
                // "a.mp3" open sounds/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                playerCommands.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player needs the descriptor only during setDataSource, so it is closed right
                // after.
                fd.close();
            } else if (item.isRemote()) {
                playerCommands.player.setDataSource(item.uri);
            } else {
                // Anything else, such as a file or content URI, goes through the Context overload.
                playerCommands.player.setDataSource(this, Uri.parse(item.uri));
            }
            // Returns at once; onPrepared continues once the player is ready.
            playerCommands.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failing setup stops the session and reports the error instead of staying in
            // Preparing.
            fail(getString(R.string.audio_error_playing, getTrackTitle()));
        }
    }

    /**
     * Local path of the downloaded copy of a remote track, or null. The screens keep their
     * downloads in the cache file named after the screen, which starts the playlist's id ("Screen/...").
     */
    private String cachedPath(AudioItem item) {
        String id = playlist.id;
        // Example: playlist id "Podcasts/feed" looks up the cache file Podcasts_cache.dat.
        AudioCacheMap cache = id == null ? null : AudioCacheService.findCache(id.split("/")[0] + "_cache.dat");
        // A missing cache, an unavailable entry or a missing file all fall back to the track's
        // URL.
        if (cache == null || !cache.isAvailable(item.uri)) {
            return null;
        }
        File file = new File(AudioCacheService.getFilePath(cache.getPath(item.uri)));
        return file.isFile() ? file.getPath() : null;
    }

    private void fail(String message) {
        // Stops first, so the screens see Stopped before the error broadcast.
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PKG + ".extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Only a positive seek is applied, since 0 already means the start.
        if (pendingSeek > 0) {
            playerCommands.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(statusText(R.string.audio_notification_playing));
        startPlayer();
    }

    void startPlayer() {
        playerCommands.start();
        // Removed first, so repeated starts leave a single progress chain running.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    private void resume() {
        // Resumes only from Paused, with a player that accepts START; Playing and Preparing are
        // left alone.
        if (isPaused() && playerCommands.hasCommand(PlayerCommands.Command.START)) {
            requestAudioFocus();
            setPlaybackState(PlaybackState.Playing);
            setNotificationText(statusText(R.string.audio_notification_playing));
            startPlayer();
        }
    }

    /** abandonFocus: the user paused; false when focus is lost for a moment and comes back. */
    void pause(boolean abandonFocus) {
        // A track still Preparing cannot be paused here, and the request is ignored.
        if (isPlaying() && playerCommands.hasCommand(PlayerCommands.Command.PAUSE)) {
            handler.removeCallbacks(progressTask);
            playerCommands.pause();
            setPlaybackState(PlaybackState.Paused);
            setNotificationText(statusText(R.string.audio_notification_paused));
            // With false, focus stays held, so onAudioFocusChange can resume playback on gain.
            if (abandonFocus) {
                resumeOnFocusGain = false;
                abandonAudioFocus();
            }
        }
    }

    void stop() {
        // A second stop does nothing, because it finds the state already Stopped.
        if (!isStopped()) {
            handler.removeCallbacks(progressTask);
            playerCommands.reset();
            playingFromCache = false;
            setPlaybackState(PlaybackState.Stopped);
            abandonAudioFocus();
            setNotificationText("");
            onSessionEnd();
            // Ends the started service; a screen still bound keeps it alive until it unbinds.
            stopSelf();
        }
    }

    /** Next track. */
    void skip() {
        next(Playlist.AdvanceMode.MANUAL);
    }

    /** Previous track. */
    void rewind() {
        if (playlist != null) {
            // The playlist's index is brought in line with currentIndex before the previous track
            // is asked for; an index with no item makes startTrack stop.
            playlist.setCurrentIndex(currentIndex);
            startTrack(playlist.previous(), 0);
        }
    }

    /** A track that ended repeats in ONE_TRACK mode; past the last track only ALL_TRACKS wraps. */
    private void next(Playlist.AdvanceMode mode) {
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(currentIndex);
        int index = playlist.advance(mode);
        // A negative index means the playlist gives no further track to play.
        if (index < 0) {
            stop();
        } else {
            startTrack(index, 0);
        }
    }

    /** Plays the intent's data URL on its own. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // URLs starting with http, https included, stream; anything else is treated as a local
            // file.
            AudioItem item = new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), null,
                    url.startsWith("http") ? AudioItem.TrackType.STREAM : AudioItem.TrackType.LOCAL_FILE);
            // A one-item playlist built from the URL replaces the bound one, and the track starts
            // at SEEK_TO or at 0.
            setPlaylist(new Playlist(url, Collections.singletonList(item)));
            startTrack(0, intent.getIntExtra(EXTRA_SEEK_TO, 0));
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    // ---- hooks (SoundboardService overrides them) ----

    /** Sends the position of the playing item (JSON with its uri) to the screens. */
    protected void onPlaybackProgress(String playlistItemJson, long duration) {
        // The item's uri goes out as FILE. A JSON with no uri, such as itemJson's "{}", makes
        // getString throw, and nothing is sent.
        try {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PKG + ".extra.SEEK_POSITION", getPosition());
            intent.putExtra(PKG + ".extra.FILE", new JSONObject(playlistItemJson).getString("uri"));
            broadcastManager.sendBroadcast(intent);
        } catch (JSONException e) {
            // no item, no position
        }
    }

    private void broadcastPosition(int millis) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PKG + ".extra.SEEK_POSITION", millis);
        intent.putExtra(PKG + ".extra.FILE", getCurrentItem().uri);
        broadcastManager.sendBroadcast(intent);
    }

    private static String itemJson(AudioItem item) {
        try {
            // JSONObject.put with a null value leaves the key out, so an item with no uri gives
            // JSON that onPlaybackProgress skips.
            return new JSONObject().put("uri", item.uri).put("title", item.title).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** Playback begins: the service goes foreground and pauses when the output becomes noisy. */
    protected void onSessionStart() {
        // foreground is set only after startForeground, so setNotificationText reposts only once
        // the notification exists.
        startForeground(R.id.audio_player_notification, buildNotification());
        foreground = true;
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    protected void onSessionEnd() {
        // stop calls this only while a session is running, so the receiver registered in
        // onSessionStart is still in place.
        unregisterReceiver(noisyReceiver);
        foreground = false;
        // true removes the notification as well.
        stopForeground(true);
    }

    protected void onTrackChanged(String url) {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The screens receive the index; the url argument is not sent and is only there for
        // subclasses.
        intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
        broadcastManager.sendBroadcast(intent);
    }

    protected void onBufferingStarted() {
        setNotificationText(statusText(R.string.audio_notification_buffering));
    }

    protected void onBufferingEnded() {
        setNotificationText(statusText(R.string.audio_notification_playing));
    }

    // ---- audio focus ----

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** API 26+: built once, so requesting and abandoning pass the same request. */
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Only a granted request marks the state FOCUSED. A refusal leaves it UNFOCUSED, and
        // playback goes on anyway.
        if (audioFocusState != FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusListener.requestFocus(getAudioFocusRequest())
                : audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
            audioFocusState = FocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // Skipped when focus is not held, so repeated stops do not call the AudioManager again.
        if (audioFocusState == FocusState.FOCUSED && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusListener.abandonFocus(getAudioFocusRequest())
                : audioFocusListener.abandonFocus())) {
            audioFocusState = FocusState.UNFOCUSED;
        }
    }

    /**
     * Pauses for a transient loss and resumes on gain, lowers the volume while another app ducks
     * us, and pauses for good on a permanent loss.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        private AudioManager audioManager() {
            return (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            // The API before 26 takes this listener directly, while the request object carries it
            // from API 26 on.
            return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Gain restores full volume after ducking, and resumes only after a transient
                    // loss that paused playback.
                    playerCommands.player.setVolume(1f, 1f);
                    if (resumeOnFocusGain) {
                        resumeOnFocusGain = false;
                        resume();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Ducks the volume to 20 percent of full.
                    playerCommands.player.setVolume(0.2f, 0.2f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Records whether a track was playing before the pause, so a later gain
                    // resumes only a track this loss interrupted.
                    resumeOnFocusGain = isPlaying();
                    pause(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Permanent loss: playback pauses and focus is given up, so no later gain
                    // resumes it.
                    pause(true);
                    break;
                default:
                    break;
            }
        }
    }
}
