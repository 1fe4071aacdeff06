/*
 * Removes dialog 3 and shows unable_to_get_track_info as a toast.
 */
package com.mivorio.dev468896.app507958;

import android.widget.Toast;

final class Audioplayer_1610273126_83cf0b30cb_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1610273126_83cf0b30cb owner;

    Audioplayer_1610273126_83cf0b30cb_TrackInfoErrorRunnable(Audioplayer_1610273126_83cf0b30cb owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG, so the message stays up for the long duration.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
