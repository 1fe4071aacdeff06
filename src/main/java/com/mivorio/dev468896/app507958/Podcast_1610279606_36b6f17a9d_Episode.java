/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stream, download, cancel, delete and share it. onStart picks up the playlist and episode, binds
 * AudioService and AudioCacheService, and registers three local broadcast receivers; onStop saves
 * the cache, unbinds both services and unregisters the receivers. Both service connections, the
 * receivers and the menu handlers keep calling the same small helpers, which write the status
 * text, the seek bar, the time labels and the visibility of the menu items. Many paths first check
 * whether the viewed episode is the service's active track: the service holds this same playlist,
 * and its currentIndex equals trackIndex.
 */
package com.mivorio.dev468896.app507958;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The activity overrides the MivorioActivity hooks for layout, title, colours and ads. Nearly
 * every view reference is looked up lazily with findViewById, so each helper can run before or
 * after the controls exist and skips its work when a view is missing.
 */
public class Podcast_1610279606_36b6f17a9d_Episode extends MivorioActivity {
    /**
     * This static flag is shared by all instances. onCreateContextMenu and onPrepareOptionsMenu
     * read it before they offer the download entries; updateOptionsMenu does not read it.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances; shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdHelper adSettings = new MivorioActivity.AdHelper();
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Set only by applyColors when it gets a background colour other than -1, and then painted on
     * the controls and the episode header.
     */
    private int headerColor;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MenuItem gotoCurrentItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Stays -1 until onCreate looks it up by the podcast screen's class name.
     */
    int activityIndex = -1;
    /**
     * Index of the viewed episode in playlist, or -1 when none is loaded. Only loadTrack changes
     * it, and only after getItem returns an item. It is saved under "Track" in
     * onSaveInstanceState.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Replaced by the preference value in each onStart. The play button and context item 15 pass
     * it to startPlayback, while item 14 always passes STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Posts the delayed status restore that runs after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * The colour used for text and for tinting the buttons. applyTextColor overwrites it with
     * either an explicit colour or the toolbar theme's text colour.
     */
    private int textColor = -536870913;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Runs when AudioService binds. It brings this screen's playlist and the service's playlist
     * into line, then sets up the seek bar and menu to match what the service is doing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder only carries a reference to the service, and it can return null. In that
            // case the connection is ignored, and audioBound stays false.
            Podcast_1610279606_36b6f17a9d_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if(Podcast_1610279606_36b6f17a9d_Episode.this.audioService != null) {
                Podcast_1610279606_36b6f17a9d_Episode.this.audioBound = true;
                // Called before the playlist is settled, so on a first bind the seek bar may
                // briefly show the saved position. The later supportInvalidateOptionsMenu and the
                // playback broadcasts correct it.
                Podcast_1610279606_36b6f17a9d_Episode.this.setupPlaybackUi();
                if(Podcast_1610279606_36b6f17a9d_Episode.this.playlist != null) {
                    Playlist servicePlaylist = Podcast_1610279606_36b6f17a9d_Episode.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is simply given this screen's
                    // playlist.
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        // For the same playlist, the service's own instance is adopted, so
                        // getCurrentIndex and getCurrentItem here report the service's position.
                        if(Podcast_1610279606_36b6f17a9d_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.playlist = servicePlaylist;
                        } else if(servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.audioService.setPlaylist(Podcast_1610279606_36b6f17a9d_Episode.this.playlist);
                            Podcast_1610279606_36b6f17a9d_Episode.this.audioService.playerType = 2;
                        }
                    } else {
                        Podcast_1610279606_36b6f17a9d_Episode.this.audioService.setPlaylist(Podcast_1610279606_36b6f17a9d_Episode.this.playlist);
                        Podcast_1610279606_36b6f17a9d_Episode.this.audioService.playerType = 2;
                    }

                    // Goto-current and the download entries depend on the service, so the options
                    // menu is rebuilt now that it is bound.
                    Podcast_1610279606_36b6f17a9d_Episode.this.supportInvalidateOptionsMenu();
                    // When the user returns to an episode that is paused in the service, the time
                    // label starts blinking again. Otherwise the paused state shows only after the
                    // next state broadcast.
                    if(Podcast_1610279606_36b6f17a9d_Episode.this.audioService != null && Podcast_1610279606_36b6f17a9d_Episode.this.playlist.getCurrentIndex() == Podcast_1610279606_36b6f17a9d_Episode.this.trackIndex && Podcast_1610279606_36b6f17a9d_Episode.this.audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = Podcast_1610279606_36b6f17a9d_Episode.this.playlist.getCurrentItem();
                        if(item != null && item.isSameAs(Podcast_1610279606_36b6f17a9d_Episode.this.audioService.getCurrentItem())) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.startBlinking();
                        }
                    }
                } else {
                    Playlist servicePlaylist = Podcast_1610279606_36b6f17a9d_Episode.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() > 0 && Podcast_1610279606_36b6f17a9d_Episode.this.audioService.getPlayerType() == 2) {
                        String className = Podcast_1610279606_36b6f17a9d_Episode.this.getClass().getName();
                        // Ownership is accepted when this class is the playlist's item screen, or when
                        // this class name contains the screen part of the playlist's id.
                        if(className.equals(servicePlaylist.itemClassName) || className.contains(servicePlaylist.id.split("/")[0])) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.playlist = servicePlaylist;
                            // Shows whichever episode the service is on. loadTrack also sets
                            // trackIndex and syncs the buttons with the service.
                            Podcast_1610279606_36b6f17a9d_Episode.this.loadTrack(Podcast_1610279606_36b6f17a9d_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every audioService null check fall back to its
            // no-service path until the next bind.
            Podcast_1610279606_36b6f17a9d_Episode.this.audioBound = false;
            Podcast_1610279606_36b6f17a9d_Episode.this.audioService = null;
        }
    };
    /**
     * Runs when AudioCacheService binds. It selects this podcast's cache file and then shows the
     * viewed episode's cache status and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast_1610279606_36b6f17a9d_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            // Marked bound before the null check, so a null reference still counts as bound.
            // Callers rely on the cacheService null checks, not on this flag.
            Podcast_1610279606_36b6f17a9d_Episode.this.cacheBound = true;
            if(Podcast_1610279606_36b6f17a9d_Episode.this.cacheService != null) {
                // The shared file "audio_cache.dat" is merged into the service's cache first, and
                // then this podcast's cache file is selected. onStart repeats the same pair when
                // the service is already bound.
                Podcast_1610279606_36b6f17a9d_Episode.this.cacheService.mergeAndDelete("audio_cache.dat");
                Podcast_1610279606_36b6f17a9d_Episode.this.cacheService.switchTo("Podcast_1610279606_36b6f17a9d_cache.dat");
                if(Podcast_1610279606_36b6f17a9d_Episode.this.playlist != null) {
                    AudioItem item = Podcast_1610279606_36b6f17a9d_Episode.this.playlist.getItem(Podcast_1610279606_36b6f17a9d_Episode.this.trackIndex);
                    if(item != null) {
                        Podcast_1610279606_36b6f17a9d_Episode.this.refreshStatusFor(item.uri);
                        boolean isActiveTrack = Podcast_1610279606_36b6f17a9d_Episode.this.audioService != null && Podcast_1610279606_36b6f17a9d_Episode.this.playlist.isSamePlaylist(Podcast_1610279606_36b6f17a9d_Episode.this.audioService.getPlaylist()) && Podcast_1610279606_36b6f17a9d_Episode.this.audioService.currentIndex == Podcast_1610279606_36b6f17a9d_Episode.this.trackIndex;
                        // The active track's position comes from the service through
                        // setupPlaybackUi and progressUpdater. Restoring the cached position here
                        // as well could move the bar back to an older value.
                        if(!isActiveTrack) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.restoreSavedPosition(item.uri);
                        }
                    }

                    // The download, cancel and delete entries depend on cache state, which has
                    // only now become known.
                    Podcast_1610279606_36b6f17a9d_Episode.this.updateOptionsMenu();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast_1610279606_36b6f17a9d_Episode.this.cacheBound = false;
            Podcast_1610279606_36b6f17a9d_Episode.this.cacheService = null;
        }
    };
    private boolean audioBound;
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the label if blinkVisible is true and hides it otherwise, then flips
            // the flag. For example, ticks go visible, invisible, visible and so on. stopBlinking
            // forces the label back to visible.
            if(Podcast_1610279606_36b6f17a9d_Episode.this.timeCurrentText != null) {
                Podcast_1610279606_36b6f17a9d_Episode.this.timeCurrentText.setVisibility(Podcast_1610279606_36b6f17a9d_Episode.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                Podcast_1610279606_36b6f17a9d_Episode.this.blinkVisible = !Podcast_1610279606_36b6f17a9d_Episode.this.blinkVisible;
            }

        }
    });
    /**
     * Polls the service once a second while audio plays. It stops posting itself as soon as the
     * service is paused or stopped, and setupPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(Podcast_1610279606_36b6f17a9d_Episode.this.seekBar != null && Podcast_1610279606_36b6f17a9d_Episode.this.audioService != null && (Podcast_1610279606_36b6f17a9d_Episode.this.audioService.isPlaying() || Podcast_1610279606_36b6f17a9d_Episode.this.audioService.isPaused())) {
                // When another episode or playlist is playing, the bar is left untouched, but the
                // updater still reposts itself while the service plays.
                boolean isActiveTrack = Podcast_1610279606_36b6f17a9d_Episode.this.playlist != null && Podcast_1610279606_36b6f17a9d_Episode.this.playlist.isSamePlaylist(Podcast_1610279606_36b6f17a9d_Episode.this.audioService.getPlaylist()) && Podcast_1610279606_36b6f17a9d_Episode.this.audioService.currentIndex == Podcast_1610279606_36b6f17a9d_Episode.this.trackIndex;
                if(isActiveTrack) {
                    int position = Podcast_1610279606_36b6f17a9d_Episode.this.audioService.getPosition();
                    // A position of 0 or less is shown as "0:00", so a negative value from the
                    // service never reaches the seek bar.
                    if(position > 0) {
                        Podcast_1610279606_36b6f17a9d_Episode.this.seekBar.setProgress(position);
                        Podcast_1610279606_36b6f17a9d_Episode.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Podcast_1610279606_36b6f17a9d_Episode.this.seekBar.setProgress(0);
                        Podcast_1610279606_36b6f17a9d_Episode.this.setCurrentTime("0:00");
                    }
                }

                // Posted on the seek bar, so it runs on the UI thread. Pausing ends the loop at
                // the next tick.
                if(Podcast_1610279606_36b6f17a9d_Episode.this.audioService.isPlaying()) {
                    Podcast_1610279606_36b6f17a9d_Episode.this.seekBar.postDelayed(Podcast_1610279606_36b6f17a9d_Episode.this.progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * The cache service's status wins unless it is NONE. For example, a fallback of PLAYING with a
     * cache status of DOWNLOADED gives DOWNLOADED. Without a cache service, the fallback is
     * returned.
     */
    private CacheItem.CacheState resolveStatus(String url, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if(this.cacheService != null) {
            status = this.cacheService.getStatus(url);
        }

        if(status != CacheItem.CacheState.NONE) {
            fallback = status;
        }

        return fallback;
    }

    /**
     * Starting the service first lets it keep playing after this activity unbinds in onStop. If it
     * is already bound, onServiceConnected will not fire again, so the playback views are
     * refreshed directly.
     */
    private void startAndBindAudio(Intent intent) {
        this.startService(intent);
        if(!this.audioBound) {
            this.audioBindRequested = true;
            // Sets audioBindRequested so that onStart does not bind a second time and onStop
            // unbinds even if the connection has not arrived yet.
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        } else {
            this.setupPlaybackUi();
        }

    }

    /**
     * Skips ids that are already present, so building the menu again never shows the same entry
     * twice. Each entry goes into group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        MenuItem existing = menu.findItem(itemId);
        if(existing == null) {
            menu.add(0, itemId, 0, titleRes);
        }

    }

    /**
     * STOPPED and READY clear the text. Every other state shows its own label, so an idle, fully
     * cached episode shows no status line.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            if(status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }

    }

    /**
     * Applies a state from an AudioService broadcast to the buttons, the blinking, the seek bar
     * and the status text. Only Playing, Paused and Stopped reach updateStatusText.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        this.updatePlayButtons(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheState status;
        if(state == AudioService.PlaybackState.Playing) {
            this.setupPlaybackUi();
            this.stopBlinking();
            // While playing, a cache status such as DOWNLOADED or STREAMING is shown instead of
            // the plain PLAYING label.
            status = this.resolveStatus(this.getCurrentUrl(), CacheItem.CacheState.PLAYING);
        } else if(state == AudioService.PlaybackState.Paused) {
            this.startBlinking();
            status = CacheItem.CacheState.PAUSED;
        } else if(state == AudioService.PlaybackState.Stopped) {
            // On Stopped, the seek bar goes back to 0. The cache status then decides the label,
            // and STOPPED clears it.
            this.resetSeekBar();
            this.stopBlinking();
            status = this.resolveStatus(this.getCurrentUrl(), CacheItem.CacheState.STOPPED);
        } else {
            // Preparing shows "buffering" only for a remote episode that is not cached. Any state
            // not listed returns without touching the status text, so the previous message stays.
            if(state == AudioService.PlaybackState.Preparing) {
                this.stopBlinking();
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if(item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isAvailable(item.uri))) {
                        this.setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }

            return;
        }

        this.updateStatusText(status);
    }

    /**
     * Plays the viewed episode and does nothing for an invalid index. Local files and resources
     * play directly. A remote episode that is not a live stream plays from cache, streams in
     * STREAM mode, or otherwise starts a download. A live stream, or an item that is neither
     * local, a resource nor remote, starts nothing here.
     */
    private void startPlayback(PlayerType mode) {
        if(this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if(this.audioService != null) {
                // The service is given this playlist and made active before any PLAY intent, so
                // the TRACK_INDEX extra refers to this list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);
            if(item != null) {
                if(!item.isLocalFile() && !item.isResource()) {
                    if(!item.trackType.isLiveStream() && item.isRemote()) {
                        if(this.cacheService != null) {
                            // The cached copy is played, starting from the seek bar position. The
                            // same position is stored as the episode's saved progress.
                            if(this.cacheService.isAvailable(item.uri)) {
                                Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
                                int position = this.getSeekProgress();
                                intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", position);
                                this.cacheService.setProgress(item.uri, position);
                                // The status shows STREAMING only when the service is already on
                                // this episode and streaming. Otherwise it shows PLAYING.
                                this.updateStatusText(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                this.startAndBindAudio(intent);
                                return;
                            }

                            // In stream mode, an episode that is not cached is played from the
                            // network. PLAYING is shown only when the service is already playing
                            // this episode from cache.
                            if(mode == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
                                int position = this.getSeekProgress();
                                intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", position);
                                this.cacheService.setProgress(item.uri, position);
                                this.updateStatusText(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                this.startAndBindAudio(intent);
                                return;
                            }

                            // In any other mode, the episode is downloaded instead. Nothing
                            // happens when canDownload is false, for example while the episode is
                            // queued or already downloading.
                            if(this.canDownload(item.uri)) {
                                String url = item.uri;
                                if(url != null && url.length() > 0) {
                                    // The seek position is saved before the download begins, and a
                                    // false result from download shows an error toast.
                                    if(StorageUtils.isStorageAvailable()) {
                                        this.cacheService.setProgress(item.uri, this.getSeekProgress());
                                        if(!this.cacheService.download(url, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }

                                        return;
                                    }

                                    // Reached only when external storage is unavailable; the
                                    // download is not attempted.
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }

                                return;
                            }
                        } else {
                            // A remote episode cannot play without the cache service, because both
                            // playing and downloading go through it.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and resources need no cache. The cache service, if present, only
                    // records the start position.
                    Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
                    int position = this.getSeekProgress();
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", position);
                    if(this.cacheService != null) {
                        this.cacheService.setProgress(item.uri, position);
                    }

                    this.updateStatusText(CacheItem.CacheState.PLAYING);
                    this.startAndBindAudio(intent);
                }
            }
        }

    }

    /**
     * Shows either the play or the pause button and points the surrounding buttons view at the
     * matching listener. Visibility 8 is View.GONE and 0 is View.VISIBLE, so exactly one of the
     * two buttons shows.
     */
    private void updatePlayButtons(boolean playing) {
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing?this.pauseClickListener:this.playClickListener);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(playing?8:0);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(!playing?8:0);
        }

    }

    /**
     * Returns false without a cache service. It also returns false when the episode is queued,
     * downloading, downloaded or playing, so a second download cannot be started for it.
     */
    private boolean canDownload(String url) {
        boolean result = false;
        if(this.cacheService != null) {
            CacheItem.CacheState status = this.cacheService.getStatus(url);
            result = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
        }

        return result;
    }

    /**
     * Passing -1 means the colour is resolved from the toolbar theme attribute. If that attribute
     * resolves to 0, the previous textColor is kept. The play and pause icons are tinted with
     * SRC_IN, and the time, status, track and date texts are recoloured.
     */
    private void applyTextColor(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(this, toolbarTheme);
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }

        TextView statusView = (TextView)this.findViewById(R.id.status_text);
        if(statusView != null) {
            statusView.setTextColor(this.textColor);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(this.textColor);
        }

        TextView trackView = (TextView)this.findViewById(R.id.track_text);
        if(trackView != null) {
            trackView.setTextColor(this.textColor);
        }

        TextView dateView = (TextView)this.findViewById(R.id.date_text);
        if(dateView != null) {
            dateView.setTextColor(this.textColor);
        }

    }

    /**
     * Only DOWNLOADING counts here. A QUEUED episode gives false, unlike in isQueuedOrDownloading.
     */
    private boolean isDownloading(String url) {
        boolean result = false;
        if(this.cacheService != null) {
            CacheItem.CacheState status = this.cacheService.getStatus(url);
            result = status == CacheItem.CacheState.DOWNLOADING;
        }

        return result;
    }

    /**
     * Shows the episode at index and makes it the viewed one. A missing playlist or item leaves
     * everything as it was, including trackIndex. After filling the texts, it refreshes the
     * status, the saved position, the duration, the menu entries and the play state.
     */
    private void loadTrack(int index) {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                this.trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                // A parsed date is shown relative to now, with a minimum resolution of 60000 ms,
                // so anything under a minute is not split into seconds. A date that fails to parse
                // is shown as its raw string.
                if(item.date != null && item.date.length() > 0) {
                    Date published = DateParser.parse(item.date);
                    Date now = new Date();
                    if(published != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(), 60000L, 327680).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleView = (TextView)this.findViewById(R.id.title_text);
                if(titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView)this.findViewById(R.id.track_text);
                if(this.trackIndex != -1 && this.playlist != null) {
                    // The label uses a 1-based position. trackIndex 0 in a 12-item playlist passes
                    // 1 and 12 to the x_of_y string.
                    String trackLabel = this.getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
                    if(trackView != null) {
                        trackView.setText(trackLabel);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if(trackView != null) {
                    trackView.setVisibility(View.GONE);
                }

                TextView dateView = (TextView)this.findViewById(R.id.date_text);
                // An empty or missing date hides the date view instead of leaving a blank line.
                if(dateText != null && dateText.length() > 0) {
                    if(dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if(dateView != null) {
                    dateView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView)this.findViewById(R.id.description_text);
                if(descriptionView != null) {
                    // Only a null description gets the placeholder text. An empty string is shown
                    // as it is.
                    if(description == null) {
                        description = this.getString(R.string.no_description);
                    }

                    descriptionView.setText(description);
                }

                TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistView = (TextView)this.findViewById(R.id.artist_text);
                String artist = "";
                if("".length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                this.refreshStatusFor(item.uri);
                // Any progress bar left from another episode is hidden, unless this episode is
                // itself downloading.
                if(this.getDownloadStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // The cached position is restored before the duration is set, so the bar's max may
                // still belong to the previous episode at that moment.
                this.restoreSavedPosition(item.uri);
                // The duration is in seconds, but the seek bar works in milliseconds: 90 seconds
                // gives a max of 90000. A duration of 0 or less leaves the total label and max
                // unchanged.
                if(item.duration > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if(this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }

                // These run after trackIndex changes because goto-current, the download entries
                // and the buttons all depend on which episode is viewed.
                this.updateGotoMenuItem();
                this.updateOptionsMenu();
                this.syncPlaybackState();
                this.getString(R.string.Podcast_1610279606_36b6f17a9d_activity_title);
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, this.activityIndex)).append(")");

            }
        }
    }

    /**
     * The cancel entries use this check, so a queued download can be cancelled before it starts.
     */
    private boolean isQueuedOrDownloading(String url) {
        boolean result = false;
        if(this.cacheService != null) {
            CacheItem.CacheState status = this.cacheService.getStatus(url);
            result = status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
        }

        return result;
    }

    /**
     * Compares against the viewed episode's uri, not the service's. A null or empty url never
     * matches, even when the viewed episode has no item and getCurrentUrl returns "".
     */
    private boolean isCurrentFile(String url) {
        boolean result = false;
        if(url != null && url.length() > 0) {
            String currentUrl = this.getCurrentUrl();
            result = url.equals(currentUrl);
        }

        return result;
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getDownloadStatus(String url) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if(this.cacheService != null) {
            status = this.cacheService.getStatus(url);
        }

        return status;
    }

    /**
     * Writes raw text and skips the state labels, for messages such as buffering, byte counts and
     * errors.
     */
    private void setStatusMessage(String message) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            this.statusText.setText(message);
        }

    }

    /**
     * Does nothing without a cache service, so the status line keeps its old text until the
     * service binds.
     */
    private void refreshStatusFor(String url) {
        if(this.cacheService != null) {
            CacheItem.CacheState status = this.cacheService.getStatus(url);
            this.updateStatusText(status);
        }

    }

    /**
     * Only a positive saved position moves the bar. A position of 0 leaves the bar and label as
     * they are.
     */
    private void restoreSavedPosition(String url) {
        if(this.cacheService != null) {
            int position = this.cacheService.getProgress(url);
            if(position > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.format(position));
            }
        }

    }

    private void setTotalTime(String text) {
        if(this.timeTotalText == null) {
            this.timeTotalText = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.timeTotalText != null) {
            this.timeTotalText.setText(text);
        }

    }

    /**
     * The lookup is cached, but onStop clears the field, so the next call after a restart finds
     * the view again.
     */
    private SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    private void setCurrentTime(String text) {
        if(this.timeCurrentText == null) {
            this.timeCurrentText = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentText != null) {
            this.timeCurrentText.setText(text);
        }

    }

    /**
     * True when the service holds this playlist, whatever its play state or current index.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Uses only the playlist's own current index, without asking the service.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * The check for "the viewed episode is the one loaded in the service". Pause, stop, the seek
     * listener and the button state all depend on it.
     */
    private boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
    }

    /**
     * Acts only for the active track. The cache entry is marked PAUSED before the PAUSE intent is
     * sent, so the status is already right when the state broadcast arrives.
     */
    private void pausePlayback() {
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) {
            if(this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
        }

    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return this.getSeekBar() != null?this.seekBar.getProgress():0;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers reject empty
     * URIs before comparing, so "" never matches a broadcast.
     */
    private String getCurrentUrl() {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if(item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Hides the progress bar and does not reset its values.
     */
    private void hideDownloadProgress() {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Goto-current appears when the service holds this playlist but its current index is not the
     * viewed episode. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if(this.gotoCurrentItem != null) {
            boolean wasVisible = this.gotoCurrentItem.isVisible();
            boolean visible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistPlaying() && !this.isCurrentTrack();
            if(wasVisible != visible) {
                this.gotoCurrentItem.setVisible(visible);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Recomputes the download, cancel and delete entries from the cache state and invalidates the
     * menu only when one of them changed. Unlike onPrepareOptionsMenu, it does not read
     * downloadEnabled, and it uses isDownloading for the cancel entry.
     */
    private void updateOptionsMenu() {
        boolean changed = false;
        if(this.cacheService != null && this.playlist != null) {
            String url = this.getCurrentUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // "Downloadable" means remote and not yet cached. For example, a remote episode that
            // is DOWNLOADING is downloadable but not canDownload, so only cancel shows.
            boolean downloadable = item != null && item.isRemote() && !this.cacheService.isAvailable(url);
            boolean menuChanged = false;
            boolean wasVisible;
            boolean visible;
            if(this.downloadMenuItem != null) {
                wasVisible = this.downloadMenuItem.isVisible();
                visible = downloadable && this.canDownload(url);
                if(wasVisible != visible) {
                    this.downloadMenuItem.setVisible(visible);
                    menuChanged = true;
                }
            }

            if(this.cancelDownloadMenuItem != null) {
                wasVisible = this.cancelDownloadMenuItem.isVisible();
                visible = downloadable && this.isDownloading(url);
                if(wasVisible != visible) {
                    this.cancelDownloadMenuItem.setVisible(visible);
                    menuChanged = true;
                }
            }

            if(this.deleteMenuItem != null) {
                wasVisible = this.deleteMenuItem.isVisible();
                // Delete is offered exactly when a remote episode has a cached copy, the opposite
                // of downloadable.
                visible = item != null && item.isRemote() && this.cacheService.isAvailable(url);
                if(wasVisible != visible) {
                    this.deleteMenuItem.setVisible(visible);
                    menuChanged = true;
                }
            }

            changed = menuChanged;
        } else {
            // Without a cache service or playlist, all three entries are hidden. Only entries that
            // were visible count as a change.
            if(this.downloadMenuItem != null && this.downloadMenuItem.isVisible()) {
                this.downloadMenuItem.setVisible(false);
                changed = true;
            }

            if(this.cancelDownloadMenuItem != null && this.cancelDownloadMenuItem.isVisible()) {
                this.cancelDownloadMenuItem.setVisible(false);
                changed = true;
            }

            if(this.deleteMenuItem != null && this.deleteMenuItem.isVisible()) {
                this.deleteMenuItem.setVisible(false);
                changed = true;
            }
        }

        if(changed) {
            this.supportInvalidateOptionsMenu();
        }

    }

    /**
     * Reads the state straight from the bound service, not from a broadcast, and applies the same
     * mapping as onPlaybackStateChanged. loadTrack uses it when the viewed episode changes.
     * Without a service, it does nothing.
     */
    private void syncPlaybackState() {
        if(this.audioService != null) {
            this.updatePlayButtons(this.audioService.isPlaying());
            AudioService.PlaybackState state = this.audioService.getPlaybackState();
            CacheItem.CacheState status;
            if(state == AudioService.PlaybackState.Playing) {
                this.setupPlaybackUi();
                this.stopBlinking();
                status = this.resolveStatus(this.getCurrentUrl(), CacheItem.CacheState.PLAYING);
                this.updateStatusText(status);
            } else if(state == AudioService.PlaybackState.Paused) {
                this.startBlinking();
                status = CacheItem.CacheState.PAUSED;
                this.updateStatusText(status);
            } else if(state == AudioService.PlaybackState.Stopped) {
                this.resetSeekBar();
                this.stopBlinking();
                status = this.resolveStatus(this.getCurrentUrl(), CacheItem.CacheState.STOPPED);
                this.updateStatusText(status);
            } else if(state == AudioService.PlaybackState.Preparing) {
                // While preparing, the buffering message appears only for a remote episode with no
                // cached copy. A cached episode keeps its previous status text.
                this.stopBlinking();
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if(item != null && item.isRemote()) {
                        boolean downloaded = this.cacheService != null && this.cacheService.isAvailable(item.uri);
                        if(!downloaded) {
                            String message = this.getString(R.string.buffering);
                            this.setStatusMessage(message);
                        }
                    }
                }
            }
        }

    }

    /**
     * Puts the bar at 0 and the label at "0:00". Used for Stopped and whenever a state broadcast
     * concerns another episode.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Builds the seek bar for the viewed episode. A prepared active track takes its max, position
     * and total time from the service; otherwise the cached position is shown. It also starts the
     * once-a-second updater while playing and installs the drag listener. Without a bound service,
     * only the view lookup happens.
     */
    private void setupPlaybackUi() {
        // Always looked up again instead of using the cached field, because onStop clears that
        // field and the layout may have changed since.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null && this.audioService != null) {
            boolean isActiveTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
            if(this.audioService.isPrepared() && isActiveTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if(position > 0) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                int duration = this.audioService.getDuration();
                if(duration > 0) {
                    this.setTotalTime(TimeFormatter.format(duration));
                } else {
                    this.setTotalTime("0:00");
                }

                // Starts the updater loop only here and only while playing. Each repost inside
                // progressUpdater keeps it running.
                if(this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if(this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }

                // For an episode that is not active, the cached position is shown so the user sees
                // where playback will resume.
                if(this.cacheService != null && item != null) {
                    int savedPosition = this.cacheService.getProgress(item.uri);
                    if(savedPosition > 0) {
                        this.seekBar.setProgress(savedPosition);
                        this.setCurrentTime(TimeFormatter.format(savedPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // A user drag seeks the service only when this episode is active. The time
                    // label and the cached progress are always updated, so a later startPlayback
                    // of an inactive episode starts from the dragged point through
                    // getSeekProgress.
                    if(fromUser && Podcast_1610279606_36b6f17a9d_Episode.this.audioService != null) {
                        boolean isActive = Podcast_1610279606_36b6f17a9d_Episode.this.playlist != null && Podcast_1610279606_36b6f17a9d_Episode.this.playlist.isSamePlaylist(Podcast_1610279606_36b6f17a9d_Episode.this.audioService.getPlaylist()) && Podcast_1610279606_36b6f17a9d_Episode.this.audioService.currentIndex == Podcast_1610279606_36b6f17a9d_Episode.this.trackIndex;
                        if(isActive) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.audioService.seekTo(progress);
                        }

                        Podcast_1610279606_36b6f17a9d_Episode.this.setCurrentTime(TimeFormatter.format(progress));
                        if(Podcast_1610279606_36b6f17a9d_Episode.this.cacheService != null) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.cacheService.setProgress(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl(), progress);
                        }
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The pause button shows only when the service is playing this exact episode. Playing
            // another episode leaves the play button visible.
            this.updatePlayButtons(this.audioService.isPlaying() && isActiveTrack);
        }

    }

    /**
     * The BlinkTimer drives the blink; each tick runs the runnable defined with it.
     */
    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }

    }

    /**
     * Requires timeCurrentText to be known before it stops the timer. The label is made visible
     * again, so it cannot stay hidden halfway through a blink.
     */
    private void stopBlinking() {
        if(this.blinkTimer != null && this.timeCurrentText != null) {
            this.blinkTimer.stop();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.headerColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.headerColor);
            }

            LinearLayout headerLayout = (LinearLayout)this.findViewById(R.id.episode_header);
            if(headerLayout != null) {
                headerLayout.setBackgroundColor(this.headerColor);
            }
        }

        this.applyTextColor(foregroundColor);
    }

    @Override
    protected final boolean isSubActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from a string-array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Podcast_1610279606_36b6f17a9d_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared AdHelper whether ads are enabled for the key "none".
        return adSettings.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh, a banner is loaded into the content ad container of this layout.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases that break fall through
     * to the shared return true, and unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case 11:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if(item != null) {
                        // Each download-and-play request gets a fresh request code, so its
                        // PendingIntent is not merged with an earlier one.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast_1610279606_36b6f17a9d.createPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
                        if(this.cacheService != null) {
                            this.cacheService.download(this.getCurrentUrl(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", this.getCurrentUrl());
                            intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(intent);
                        }
                        break;
                    }
                }

                return true;
            case 12:
                Intent intent;
                if(this.cacheService != null) {
                    // A plain download with no autoplay, either through the bound service or
                    // through a DOWNLOAD intent with AUTOPLAY false.
                    this.cacheService.download(this.getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", this.getCurrentUrl());
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            case 13:
                if(this.cacheService != null) {
                    // Cancelling needs the bound service; without it, nothing happens.
                    this.cacheService.cancelDownload(this.getCurrentUrl());
                }

                return true;
            case 14:
                // Item 14 always streams, whatever the preferred play mode.
                this.startPlayback(PlayerType.STREAM);
                break;
            case 15:
                this.startPlayback(this.playMode);
                break;
            case 16:
                // Pausing needs the viewed episode to be the service's active track.
                if(this.isCurrentTrackActive()) {
                    this.pausePlayback();
                }

                return true;
            case 17:
                // Stop goes to the service whenever it holds this playlist, even if another
                // episode of it is playing.
                if(this.isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }

                return true;
            case 18:
                // The service seeks to 0, and the saved progress of the playlist's current item is
                // cleared. The viewed bar is reset only when the viewed episode is the active one.
                if(this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if(this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if(currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            case 19:
                // Delete goes through the bound service, or else through a DELETE intent carrying
                // the viewed episode's uri.
                if(this.cacheService != null) {
                    this.cacheService.deleteCache(this.getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", this.getCurrentUrl());
                    this.startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        this.getString(R.string.Podcast_1610279606_36b6f17a9d_activity_title);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, the listeners and the context menus. The playlist itself is
        // attached later, in onStart, and the trackIndex restored here is what onStart then loads.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast_1610279606_36b6f17a9d_activity_title);
        // The music_controls stub is replaced by the episode controls layout. With
        // setInflatedId(-1), which is View.NO_ID, the inflated root keeps the id from its own
        // layout.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if(inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Registering the play, pause and buttons views for context menus makes a long press
            // open the menu built in onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        if(this.activityIndex == -1) {
            // Looks up this podcast's position among the app's screens by the podcast class name.
            this.activityIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev468896.app507958.Podcast_1610279606_36b6f17a9d");
        }

        if(savedInstanceState != null) {
            // onSaveInstanceState always writes "Track", so a recreated activity returns to the
            // same episode once onStart loads it.
            this.trackIndex = savedInstanceState.getInt("Track");
            if(this.playlist != null && this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
        }

        if(this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1610279606_36b6f17a9d_PlaylistManager.getCurrentPlaylist();
                this.loadTrack(index);
            }
        }

        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Hardware volume keys control the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyTextColor take the text colour from the toolbar theme.
        this.applyTextColor(-1);
    }

    /**
     * Built only when both the cache service and the playlist are present; otherwise only the
     * header title is set. A remote episode without a cached copy offers download, cancel, stream,
     * pause and stop. A cached or non-remote episode offers play, pause and stop. Rewind and
     * delete are added in either case when they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(this.cacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if(item != null && item.isRemote() && !this.cacheService.isAvailable(this.getCurrentUrl())) {
                // Download entries need the static flag and a state that canDownload allows.
                // Queued or already downloading episodes get cancel instead.
                if(downloadEnabled && this.canDownload(this.getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if(this.isQueuedOrDownloading(this.getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String url = this.getCurrentUrl();
                boolean canStream = false;
                if(this.cacheService != null) {
                    CacheItem.CacheState status = this.cacheService.getStatus(url);
                    // Stream is hidden while the episode is streaming, downloading, downloaded,
                    // playing or paused, so it cannot start a second playback of the same episode.
                    canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
                }

                if(canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if(this.audioService == null) {
                if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if(this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered whenever the bar shows a position above 0, even for an episode
            // that is not active.
            if(this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered when a cached copy exists, for both the remote and local branches.
            if(this.cacheService.isAvailable(this.getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }

        }
    }

    /**
     * Keeps references to the goto-current, download, cancel and delete items, so
     * updateOptionsMenu and updateGotoMenuItem can change their visibility later without
     * rebuilding the menu. When shareEnabled is true, share is shown as an action with value 2,
     * which is SHOW_AS_ACTION_ALWAYS, and given a share icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        this.downloadMenuItem = menu.findItem(R.id.download);
        this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        this.deleteMenuItem = menu.findItem(R.id.delete);
        if(this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class finishes the menu; its result is the return value of this method.
        return super.createOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes later onStart calls read the new TRACK_INDEX. If the playlist manager
     * returns null, the old playlist is kept. An index of -1 keeps the current episode on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            this.setIntent(intent);
            Playlist newPlaylist = Podcast_1610279606_36b6f17a9d_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
                this.playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if(index != -1) {
                this.loadTrack(index);
            }
        }

    }

    /**
     * Preferences and share build an intent and break to the shared startActivity at the end.
     * Every other handled item returns directly, and unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch(menuItem.getItemId()) {
            case R.id.cancel_download:
                if(this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUrl());
                }

                return true;
            case R.id.delete:
                if(this.cacheService != null) {
                    this.cacheService.deleteCache(this.getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", this.getCurrentUrl());
                    this.startService(intent);
                }

                return true;
            case R.id.download:
                if(this.cacheService != null) {
                    this.cacheService.download(this.getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", this.getCurrentUrl());
                    intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            // Jumps to the playlist's current episode. A current index of -1 shows the
            // no-current-track toast, and a missing playlist shows the no-playlist toast.
            case R.id.goto_current_track:
                int messageRes;
                if(this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if(currentIndex != -1) {
                        this.loadTrack(currentIndex);
                        return true;
                    }

                    messageRes = R.string.no_current_track;
                } else {
                    messageRes = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Same steps as context item 18: the service seeks to 0, the saved progress of the
                // current item is cleared, and the viewed bar is reset only for the active track.
                if(this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if(this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if(currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

                return true;
            // The share text is "title (artist, album, date) url", and its parts are dropped when
            // empty. A title with only the album "S2" becomes "title (S2) url". A date that cannot
            // be parsed is skipped, but the parentheses stay. The activity title is used when there
            // is no playlist or no item at the viewed index.
            case R.id.share:
                String shareText = "";
                String sharedTitle = this.getTitle().toString();
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if(item != null) {
                        String title = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String pubDate = item.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if(hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            Date date;
                            if(hasArtist) {
                                details = details + artist;
                                if(hasAlbum) {
                                    details = details + ", " + album;
                                }

                                if(hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if(date != null) {
                                        details = new StringBuilder().append(details).append(", ").append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE)).toString();
                                    }
                                }
                            } else if(hasAlbum) {
                                details = details + album;
                                if(hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if(date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if(hasDate) {
                                Date onlyDate = DateParser.parse(pubDate);
                                if(onlyDate != null) {
                                    details = details + DateUtils.formatDateTime(this, onlyDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title = details + ")";
                        }

                        title = title + " ";
                        shareText = title + item.uri;
                    }

                    if(shareText.length() > 0) {
                        sharedTitle = shareText;
                    }
                }

                // A plain-text ACTION_SEND. The text is sharedTitle inside the listening_to
                // string, so with no item it names the activity title.
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[]{sharedTitle}));
                break;
            case R.id.stop:
                // Stop is sent whenever the service holds this playlist, the same rule as context
                // item 17.
                if(this.isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev468896.app507958.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

        this.startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is prepared and sets the visibility again from scratch. Goto-current
     * needs the service to hold this playlist and a current index that is set and differs from the
     * viewed one. The download entries also need the static downloadEnabled flag.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean visible;
        if(this.gotoCurrentItem != null) {
            if(this.playlist != null && this.audioService != null) {
                visible = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentItem.setVisible(visible && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoCurrentItem.setVisible(false);
            }
        }

        if(downloadEnabled && this.cacheService != null && this.playlist != null) {
            String url = this.getCurrentUrl();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            visible = item != null && item.isRemote() && !this.cacheService.isAvailable(url);
            if(this.downloadMenuItem != null) {
                this.downloadMenuItem.setVisible(visible && this.canDownload(url));
            }

            if(this.cancelDownloadMenuItem != null) {
                // Here cancel uses isQueuedOrDownloading, so a queued download can be cancelled
                // from the options menu.
                this.cancelDownloadMenuItem.setVisible(visible && this.isQueuedOrDownloading(url));
            }

            if(this.deleteMenuItem != null) {
                this.deleteMenuItem.setVisible(item != null && item.isRemote() && this.cacheService.isAvailable(url));
            }
        } else {
            if(this.downloadMenuItem != null) {
                this.downloadMenuItem.setVisible(false);
            }

            if(this.cancelDownloadMenuItem != null) {
                this.cancelDownloadMenuItem.setVisible(false);
            }

            if(this.deleteMenuItem != null) {
                this.deleteMenuItem.setVisible(false);
            }
        }

        // The base class decides the return value, after the visibility changes above.
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after the base call, so "Track" ends up in the same bundle that onCreate reads
        // back.
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Attaches the playlist and the viewed episode, reads the play mode, binds both services once,
     * registers the three receivers once, and sets up the seek bar. The bind flags and the null
     * receiver fields are reset in onStop, so each start after a stop binds and registers again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(this.playlist == null) {
            this.playlist = Podcast_1610279606_36b6f17a9d_PlaylistManager.getCurrentPlaylist();
        }

        if(this.playlist != null) {
            // A saved trackIndex wins over the launch intent's TRACK_INDEX, so rotation or a
            // return keeps the episode the user last viewed.
            if(this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            } else {
                Intent intent = this.getIntent();
                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1) {
                        this.loadTrack(index);
                    }
                }
            }
        }

        this.playMode = PodcastPreferences.getPlayerType(this);
        // The audio service is only bound here, with the START action and player type 2. It is
        // started as a service only later, by startAndBindAudio when playback begins.
        if(!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
            this.bindService(audioIntent, this.audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, only the cache file switch is repeated.
        if(!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if(this.cacheBound && this.cacheService != null) {
            this.cacheService.mergeAndDelete("audio_cache.dat");
            this.cacheService.switchTo("Podcast_1610279606_36b6f17a9d_cache.dat");
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev468896.app507958.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver listens on the app-local broadcast manager only, and onStop
            // unregisters it and nulls the field.
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.fileDownloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev468896.app507958.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if(this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if(this.cacheServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if(this.cacheServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheServiceReceiver, filter);
            }
        }

        // If the audio service is not bound yet, this only finds the seek bar. onServiceConnected
        // calls it again once the service arrives.
        this.setupPlaybackUi();
    }

    /**
     * Tears down everything onStart set up. The bind flags and receiver fields are reset, so the
     * next onStart binds and registers again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before unbinding, while cacheService still points at the bound
        // service.
        AudioCacheService.saveCache(this, this.cacheService);
        // Unbinds when only a request is pending as well, because bindService was already called
        // for it.
        if(this.audioBound || this.audioBindRequested) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if(this.cacheBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if(this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        // Drops the cached views so they are looked up again after the next start.
        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * Applies AudioService broadcasts to this screen. A state change counts only when it is for
     * player type 2 and for the episode this screen is viewing. Position updates are matched by
     * file uri, and a track change makes the screen follow the service to the new episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev468896.app507958.extra.CURRENT_ITEM");
                // The state applies only when the broadcast's current item equals the playlist's
                // current item and that item is the viewed one. Any other state broadcast resets
                // the bar, shows the play button and stops blinking.
                if(playerType == 2 && Podcast_1610279606_36b6f17a9d_Episode.this.playlist != null && currentItem != null && Podcast_1610279606_36b6f17a9d_Episode.this.playlist.getCurrentIndex() == Podcast_1610279606_36b6f17a9d_Episode.this.trackIndex && currentItem.isSameAs(Podcast_1610279606_36b6f17a9d_Episode.this.playlist.getCurrentItem())) {
                    // Enum.valueOf throws for a null or unknown state name, so the STATE extra
                    // must match a PlaybackState constant exactly.
                    Podcast_1610279606_36b6f17a9d_Episode.this.onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    // When playback starts on the viewed episode, goto-current is checked again
                    // and is then hidden, because the viewed episode is the current one.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        Podcast_1610279606_36b6f17a9d_Episode.this.updateGotoMenuItem();
                    }
                } else {
                    Podcast_1610279606_36b6f17a9d_Episode.this.resetSeekBar();
                    Podcast_1610279606_36b6f17a9d_Episode.this.updatePlayButtons(false);
                    Podcast_1610279606_36b6f17a9d_Episode.this.stopBlinking();
                }
            } else if("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by uri against the viewed episode. A missing
                // position counts as 0, and the value is also stored as saved progress.
                String file = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILE");
                if(Podcast_1610279606_36b6f17a9d_Episode.this.isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
                    if(Podcast_1610279606_36b6f17a9d_Episode.this.getSeekBar() != null) {
                        Podcast_1610279606_36b6f17a9d_Episode.this.seekBar.setProgress(position);
                        Podcast_1610279606_36b6f17a9d_Episode.this.setCurrentTime(TimeFormatter.format(position));
                    }

                    if(Podcast_1610279606_36b6f17a9d_Episode.this.cacheService != null) {
                        Podcast_1610279606_36b6f17a9d_Episode.this.cacheService.setProgress(file, position);
                    }
                }
            } else if(!"com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", -1);
                    // When the service moves to another index, the screen follows it; the same
                    // index does not reload the views.
                    if(index != Podcast_1610279606_36b6f17a9d_Episode.this.trackIndex) {
                        Podcast_1610279606_36b6f17a9d_Episode.this.loadTrack(index);
                    }
                } else if("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action) && Podcast_1610279606_36b6f17a9d_Episode.this.audioService != null) {
                    Podcast_1610279606_36b6f17a9d_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                }
            }

        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Pause does nothing unless the viewed episode is the service's active track.
            Podcast_1610279606_36b6f17a9d_Episode.this.pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Uses the play mode read from preferences in onStart.
            Podcast_1610279606_36b6f17a9d_Episode.this.startPlayback(Podcast_1610279606_36b6f17a9d_Episode.this.playMode);
            Podcast_1610279606_36b6f17a9d_Episode.this.getString(R.string.Podcast_1610279606_36b6f17a9d_activity_title);
        }
    }

    /**
     * Applies AudioCacheService broadcasts. LOADED for either cache file refreshes the menu. The
     * other actions count only when their uri equals the viewed episode's uri, and they update the
     * status text, the menu and the saved state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
                // Only the shared file or this podcast's own file counts; loads of other podcasts'
                // cache files are ignored.
                if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1610279606_36b6f17a9d_cache.dat"))) {
                    Podcast_1610279606_36b6f17a9d_Episode.this.updateOptionsMenu();
                }
            } else {
                String uri;
                if("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                    uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                    if(uri != null && uri.length() > 0 && uri.equals(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl())) {
                        Podcast_1610279606_36b6f17a9d_Episode.this.updateOptionsMenu();
                    }
                } else if(!"com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED".equals(action)) {
                        uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                        if(uri != null && uri.length() > 0 && uri.equals(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl())) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                            if(Podcast_1610279606_36b6f17a9d_Episode.this.handler != null) {
                                // Restore the regular status text after the "deleted" message has been shown
                                Podcast_1610279606_36b6f17a9d_Episode.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(Podcast_1610279606_36b6f17a9d_Episode.this.audioService != null) {
                                            if(Podcast_1610279606_36b6f17a9d_Episode.this.audioService.isPlaying()) {
                                                Podcast_1610279606_36b6f17a9d_Episode.this.updateStatusText(CacheItem.CacheState.PLAYING);
                                            } else if(Podcast_1610279606_36b6f17a9d_Episode.this.audioService.isPaused()) {
                                                Podcast_1610279606_36b6f17a9d_Episode.this.updateStatusText(CacheItem.CacheState.PAUSED);
                                            } else if(Podcast_1610279606_36b6f17a9d_Episode.this.cacheService != null) {
                                                Podcast_1610279606_36b6f17a9d_Episode.this.updateStatusText(Podcast_1610279606_36b6f17a9d_Episode.this.cacheService.getStatus(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl()));
                                            }
                                        } else if(Podcast_1610279606_36b6f17a9d_Episode.this.cacheService != null) {
                                            Podcast_1610279606_36b6f17a9d_Episode.this.updateStatusText(Podcast_1610279606_36b6f17a9d_Episode.this.cacheService.getStatus(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl()));
                                        }

                                        Podcast_1610279606_36b6f17a9d_Episode.this.updateOptionsMenu();
                                    }
                                }, 4500L);
                            }

                            Toast.makeText(Podcast_1610279606_36b6f17a9d_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        }
                    } else if("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED".equals(action)) {
                        uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                        if(uri != null && uri.length() > 0 && uri.equals(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl())) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.updateStatusText(CacheItem.CacheState.CANCELLED);
                            Podcast_1610279606_36b6f17a9d_Episode.this.updateOptionsMenu();
                        }
                    } else if("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR".equals(action)) {
                        uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                        if(uri != null && uri.length() > 0 && uri.equals(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl())) {
                            String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
                            // A non-empty service message is shown inside the error_message
                            // string. Otherwise the plain ERROR label is shown.
                            if(errorMessage != null && errorMessage.length() > 0) {
                                Podcast_1610279606_36b6f17a9d_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                            } else {
                                Podcast_1610279606_36b6f17a9d_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                            }

                            Podcast_1610279606_36b6f17a9d_Episode.this.updateOptionsMenu();
                        }
                    } else if("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                        uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILE");
                        if(uri != null && uri.length() > 0 && uri.equals(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl())) {
                            String statusName = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATUS");
                            if(statusName != null) {
                                // Enum.valueOf throws for a status name that is not a CacheState
                                // constant.
                                CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                                Podcast_1610279606_36b6f17a9d_Episode.this.updateStatusText(status);
                                Podcast_1610279606_36b6f17a9d_Episode.this.updateOptionsMenu();
                            }
                        }
                    }
                } else {
                    uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                    if(uri != null && uri.length() > 0 && uri.equals(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl())) {
                        // The progress bar is hidden, and the menu swaps download for delete
                        // before the DOWNLOADED status is recorded.
                        Podcast_1610279606_36b6f17a9d_Episode.this.hideDownloadProgress();
                        Podcast_1610279606_36b6f17a9d_Episode.this.updateOptionsMenu();
                        Podcast_1610279606_36b6f17a9d_Episode.this.updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        if(Podcast_1610279606_36b6f17a9d_Episode.this.cacheService != null && Podcast_1610279606_36b6f17a9d_Episode.this.playlist != null) {
                            // -1 marks that this episode is not the audio service's active
                            // track. In that case only the status is stored, and the position is
                            // left as it is.
                            int position = -1;
                            if(Podcast_1610279606_36b6f17a9d_Episode.this.isCurrentTrackActive()) {
                                position = Podcast_1610279606_36b6f17a9d_Episode.this.audioService.getPosition();
                            }

                            if(position != -1) {
                                // For the active track, the service's current position is saved
                                // together with DOWNLOADED, so later playback from the cached file
                                // resumes there.
                                Podcast_1610279606_36b6f17a9d_Episode.this.cacheService.setProgress(uri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                Podcast_1610279606_36b6f17a9d_Episode.this.cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Applies FileDownloader broadcasts for the viewed episode. Progress updates the status text
     * and the progress bar, while cancel and error hide the bar and refresh the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && uri.equals(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.TOTAL_BYTES", 0L);
                    // When the total size is known, the text shows "x of y" and the progress bar
                    // is scaled with toProgressUnits. An unknown total of 0 shows only the bytes
                    // received so far and leaves the bar unchanged.
                    if(totalBytes > 0L) {
                        String format = context.getString(R.string.downloading_x_of_y_bytesize);
                        String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, format);
                        Podcast_1610279606_36b6f17a9d_Episode.this.setStatusMessage(message);
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if(Podcast_1610279606_36b6f17a9d_Episode.this.downloadProgress == null) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.downloadProgress = (ProgressBar)Podcast_1610279606_36b6f17a9d_Episode.this.findViewById(R.id.download_progress);
                        }

                        if(Podcast_1610279606_36b6f17a9d_Episode.this.downloadProgress != null) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.downloadProgress.setMax(max);
                            Podcast_1610279606_36b6f17a9d_Episode.this.downloadProgress.setProgress(progress);
                            // Visibility 0 is View.VISIBLE and 8 is View.GONE. The bar hides
                            // itself once progress reaches max, for example when both byte counts
                            // are equal.
                            Podcast_1610279606_36b6f17a9d_Episode.this.downloadProgress.setVisibility(progress < max?0:8);
                        }
                    } else {
                        String format = context.getString(R.string.downloading_x_bytesize);
                        String message = TimeFormatter.formatSize(context, progressBytes, format);
                        Podcast_1610279606_36b6f17a9d_Episode.this.setStatusMessage(message);
                    }

                    // Refreshed on every progress broadcast, so the download and cancel entries
                    // follow the status while the download runs.
                    Podcast_1610279606_36b6f17a9d_Episode.this.updateOptionsMenu();
                }
            } else {
                String uri;
                if("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                    if(uri != null && uri.length() > 0 && uri.equals(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl())) {
                        // A cancelled download shows CANCELLED, hides the bar and updates the menu
                        // so download is offered again.
                        Podcast_1610279606_36b6f17a9d_Episode.this.updateStatusText(CacheItem.CacheState.CANCELLED);
                        Podcast_1610279606_36b6f17a9d_Episode.this.hideDownloadProgress();
                        Podcast_1610279606_36b6f17a9d_Episode.this.updateOptionsMenu();
                    }
                } else if("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR".equals(action)) {
                    uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
                    if(uri != null && uri.length() > 0 && uri.equals(Podcast_1610279606_36b6f17a9d_Episode.this.getCurrentUrl())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
                        // Same message rule as the cache service's ERROR broadcast: a non-empty
                        // message is shown, otherwise the ERROR label.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Podcast_1610279606_36b6f17a9d_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                        } else {
                            Podcast_1610279606_36b6f17a9d_Episode.this.updateStatusText(CacheItem.CacheState.ERROR);
                        }

                        Podcast_1610279606_36b6f17a9d_Episode.this.hideDownloadProgress();
                        Podcast_1610279606_36b6f17a9d_Episode.this.updateOptionsMenu();
                    }
                }
            }

        }
    }
}
