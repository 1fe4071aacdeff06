/*
 * Handles a failed track-info lookup on the podcast screen: dialog 3 is removed, then a long toast
 * shows the unable_to_get_track_info text.
 */
package com.mivorio.dev468896.app507958;

import android.widget.Toast;

final class Podcast_1610283241_98620d271a_TrackInfoErrorRunnable implements Runnable {
    final Podcast_1610283241_98620d271a podcast;

    Podcast_1610283241_98620d271a_TrackInfoErrorRunnable(Podcast_1610283241_98620d271a podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
