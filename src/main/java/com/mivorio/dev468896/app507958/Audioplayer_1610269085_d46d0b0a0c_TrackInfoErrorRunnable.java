/*
 * Removes dialog 3, then shows a long toast with unable_to_get_track_info, using owner as the
 * toast's Context.
 */
package com.mivorio.dev468896.app507958;

import android.widget.Toast;

// Reports that track info could not be loaded
final class Audioplayer_1610269085_d46d0b0a0c_TrackInfoErrorRunnable implements Runnable {
    Audioplayer_1610269085_d46d0b0a0c_TrackInfoErrorRunnable(Audioplayer_1610269085_d46d0b0a0c owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1610269085_d46d0b0a0c owner;
}
