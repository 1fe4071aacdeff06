/*
 * Runnable bound to the audio player screen that, when run on the main thread, dismisses its
 * dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev468896.app507958;

import android.widget.Toast;

final class Audioplayer_1610273002_2f038f02ae_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1610273002_2f038f02ae this$0;

    Audioplayer_1610273002_2f038f02ae_TrackInfoErrorRunnable(Audioplayer_1610273002_2f038f02ae audioplayer_1610273002_2f038f02ae) {
        this$0 = audioplayer_1610273002_2f038f02ae;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
