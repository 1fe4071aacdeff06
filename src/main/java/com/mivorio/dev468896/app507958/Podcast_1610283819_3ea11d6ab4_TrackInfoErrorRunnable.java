/*
 * Handles a failed track-info lookup on this podcast screen: removes dialog 3, then shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev468896.app507958;

import android.widget.Toast;

final class Podcast_1610283819_3ea11d6ab4_TrackInfoErrorRunnable implements Runnable {
	Podcast_1610283819_3ea11d6ab4_TrackInfoErrorRunnable(Podcast_1610283819_3ea11d6ab4 this$0) {this.this$0 = this$0;}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Podcast_1610283819_3ea11d6ab4 this$0;
}
