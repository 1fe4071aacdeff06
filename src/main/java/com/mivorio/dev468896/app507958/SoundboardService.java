/*
 * Plays soundboard clips as a service, building on AudioService for playback and adding its own
 * audio-focus handling, soundboard-specific intent actions and a pause-on-noisy-output receiver.
 * Callers either bind through onBind or send intents to onStartCommand, which maps each action
 * string to a playback method. The requestAudioFocus and abandonAudioFocus methods share the
 * inherited audioFocusState with the cached focus request, so focus is requested at most once
 * until it is abandoned. The noisy-output receiver lives from onCreate to onDestroy and reuses the
 * onStartCommand pause path.
 */
package com.mivorio.dev468896.app507958;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built lazily and then cached, so requestFocus and abandonFocus get the very same request
     * object.
     */
    protected AudioFocusRequest audioFocusRequest = null;
    
    /**
     * Asks for transient focus that lets other apps duck. Because setWillPauseWhenDucked is true,
     * the system does not lower this app's volume itself and sends the focus change to the
     * listener instead. AudioFocusRequest exists only from API 26, and this is only called from
     * the API 26+ branches below.
     */
    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.audioFocusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    /**
     * Does nothing while already FOCUSED or when there is no listener. The state becomes FOCUSED
     * only when the request reports success. A delayed or failed grant leaves it unfocused, so a
     * later call tries again.
     */
    @Override
    final void requestAudioFocus() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState != FocusState.FOCUSED && audioFocusListener != null && this.audioFocusListener.requestFocus(this.getAudioFocusRequest())) {
                audioFocusState = FocusState.FOCUSED;
            }
        } else {
            if (audioFocusState != FocusState.FOCUSED && audioFocusListener != null && this.audioFocusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                audioFocusState = FocusState.FOCUSED;
            }

        }
    }

    /**
     * Mirrors requestAudioFocus: it only acts when FOCUSED. If abandonFocus returns false, the
     * state stays FOCUSED.
     */
    @Override
    final void abandonAudioFocus() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusState == FocusState.FOCUSED && audioFocusListener != null && this.audioFocusListener.abandonFocus(this.getAudioFocusRequest())) {
                audioFocusState = FocusState.UNFOCUSED;
            }
        } else {
            if (audioFocusState == FocusState.FOCUSED && audioFocusListener != null && this.audioFocusListener.abandonFocus()) {
                audioFocusState = FocusState.UNFOCUSED;
            }

        }
    }

    @Override
    protected final void onPlaybackProgress(String playlistItemJson, long duration) {
        // we're not interested in progress for the soundboard
    }

    /**
     * These action strings must match the literals that onStartCommand compares against, or the
     * intents will be ignored.
     */
    @Override
    public final String getActionPlay() {
        return "com.mivorio.dev468896.app507958.soundboard.action.PLAY";
    }

    @Override
    public final String getActionPause() {
        return "com.mivorio.dev468896.app507958.soundboard.action.PAUSE";
    }

    @Override
    public final String getActionStop() {
        return "com.mivorio.dev468896.app507958.soundboard.action.STOP";
    }

    @Override
    public final String getActionSkip() {
        return "com.mivorio.dev468896.app507958.soundboard.action.SKIP";
    }

    @Override
    public final String getActionRewind() {
        return "com.mivorio.dev468896.app507958.soundboard.action.REWIND";
    }

    // we return an IBinder that gives the service subclass access to the service
    @Override
    public IBinder onBind(Intent intent) {

        // create a new binder that gives the caller access to this service's public methods
        ServiceBinder<SoundboardService> binder = new ServiceBinder<SoundboardService>(this);
        return binder;
    }

    /**
     * The receiver is registered on the application context, and any registration exception is
     * swallowed, so the service still starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
            // registration failures are ignored
        }
    }

    /**
     * unregisterReceiver throws for a receiver that was never registered. The catch covers the
     * case where registration in onCreate failed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
            // unregistration failures are ignored
        }
    }

    // pause playback when the audio output becomes noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
            public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.mivorio.dev468896.app507958.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev468896.app507958.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onSessionStart() {

    }

    @Override
    protected final void onSessionEnd() {

    }

    @Override
    protected final void onTrackChanged(String url) {

    }

    @Override
    protected final void onBufferingStarted() {

    }

    @Override
    protected final void onBufferingEnded() {

    }

    /**
     * A null intent, for example one delivered on a service restart, and any unknown action are
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev468896.app507958.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev468896.app507958.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev468896.app507958.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev468896.app507958.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev468896.app507958.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev468896.app507958.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev468896.app507958.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev468896.app507958.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // Don't restart the service if it gets killed due to insufficient resources
        return Service.START_NOT_STICKY;
    }

    /**
     * If a clip is already playing and the player can seek, playback rewinds to 0 first, so
     * replaying the same sound restarts it instead of continuing it.
     */
    @Override
    final void play(Intent intent) {

        if (playbackState == PlaybackState.Playing && playerCommands!=null && playerCommands.hasCommand(PlayerCommands.Command.SEEK_TO) )
            playerCommands.seekTo(0);

        super.play(intent);
    }

    /**
     * The state is set to Playing and the notification text updated before startPlayer is called.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {

        // set the playback state
        setPlaybackState(PlaybackState.Playing);

        // update the notification to indicate playing
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        startPlayer();
    }

    @Override
    final int getPlayingStatusCode() {
        return 2;
    }

    @Override
    final int getPausedStatusCode() {
        return 1;
    }


}
