/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev468896.app507958;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1610272761_39aded09d7 owner;
	
	TrackInfoErrorRunnable(Audioplayer_1610272761_39aded09d7 parent) {
		owner = parent;
	}

	@Override
	public void run() {
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();;
	}
	
}
