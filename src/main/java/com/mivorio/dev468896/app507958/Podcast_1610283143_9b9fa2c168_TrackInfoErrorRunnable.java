package com.mivorio.dev468896.app507958;

import android.widget.Toast;

/** Inner class that reports that track info could not be loaded */
final class Podcast_1610283143_9b9fa2c168_TrackInfoErrorRunnable implements Runnable {

    final /* synthetic */ Podcast_1610283143_9b9fa2c168 this$0;

	Podcast_1610283143_9b9fa2c168_TrackInfoErrorRunnable(Podcast_1610283143_9b9fa2c168 aductivity) {
		this.this$0 = aductivity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before showing the failure message.
		this.this$0.removeDialog(3);
	    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
