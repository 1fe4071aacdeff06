/*
 * Runnable that closes dialog 3 on the Audio76244 screen and then shows a long toast saying that
 * the track info could not be loaded.
 */
package com.mivorio.dev468896.app507958;

import android.widget.Toast;

final class Audio76244_TrackInfoErrorRunnable implements Runnable
{
    final /* synthetic */ Audio76244 this$0;
    
    Audio76244_TrackInfoErrorRunnable(final Audio76244 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
