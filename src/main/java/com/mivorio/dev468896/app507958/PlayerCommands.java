/*
 * Keeps a record of the MediaPlayer's state next to the player. The constructor wraps the three
 * listeners, so prepared, completion and error events update the state before the caller's
 * listener runs. prepareAsync sets the state before its player call; start, pause, stop, reset and
 * release set it after theirs. hasCommand maps the recorded state to the commands it allows.
 * getPosition and getDuration return 0 instead of querying the player in states where seeking is
 * not allowed.
 */
package com.mivorio.dev468896.app507958;

import android.media.MediaPlayer;

/**
 * Wraps AudioService's MediaPlayer and follows its state machine, so hasCommand tells which
 * commands the player's current state allows (MediaPlayer throws IllegalStateException otherwise).
 */
public class PlayerCommands {

    public enum Command { START, PAUSE, STOP, SEEK_TO }

    private enum State { IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR }

    final MediaPlayer player;
    /**
     * A new MediaPlayer starts in the Idle state, and so does this record.
     */
    private State state = State.IDLE;

    PlayerCommands(MediaPlayer player, final MediaPlayer.OnPreparedListener preparedListener,
                   final MediaPlayer.OnCompletionListener completionListener,
                   final MediaPlayer.OnErrorListener errorListener) {
        this.player = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.PREPARED;
                preparedListener.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.COMPLETED;
                completionListener.onCompletion(mp);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.ERROR;
                return errorListener.onError(mp, what, extra);
            }
        });
    }

    public boolean hasCommand(Command command) {
        switch (command) {
            case START:
            case SEEK_TO:
                // PREPARING, IDLE, STOPPED and ERROR refuse start and seek. After stop, the player
                // must be prepared again before it can start.
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case PAUSE:
                // PAUSED is included, so a second pause is reported as allowed.
                return state == State.STARTED || state == State.PAUSED;
            case STOP:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.STOPPED || state == State.COMPLETED;
            default:
                return false;
        }
    }

    /** Call after setting the player's data source. */
    void prepareAsync() {
        // Set before the call; the wrapped onPrepared listener later moves it to PREPARED.
        state = State.PREPARING;
        player.prepareAsync();
    }

    void start() {
        player.start();
        // The state changes only after the player call returns. If start throws, the recorded
        // state is left as it was.
        state = State.STARTED;
    }

    void pause() {
        player.pause();
        state = State.PAUSED;
    }

    void stop() {
        player.stop();
        state = State.STOPPED;
    }

    public void seekTo(int millis) {
        player.seekTo(millis);
    }

    void reset() {
        player.reset();
        state = State.IDLE;
    }

    void release() {
        player.release();
        state = State.IDLE;
    }

    int getPosition() {
        // For example, while PREPARING or after ERROR this returns 0 rather than calling into the
        // player.
        return hasCommand(Command.SEEK_TO) ? player.getCurrentPosition() : 0;
    }

    int getDuration() {
        return hasCommand(Command.SEEK_TO) ? player.getDuration() : 0;
    }
}
