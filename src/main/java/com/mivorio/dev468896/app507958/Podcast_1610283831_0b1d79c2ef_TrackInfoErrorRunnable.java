/*
 * Reacts to a failed track-info lookup on this podcast screen by removing dialog 3, then showing
 * the unable_to_get_track_info text in a toast.
 */
package com.mivorio.dev468896.app507958;

import android.widget.Toast;

final class Podcast_1610283831_0b1d79c2ef_TrackInfoErrorRunnable implements Runnable
{
	final Podcast_1610283831_0b1d79c2ef outer;
	
	Podcast_1610283831_0b1d79c2ef_TrackInfoErrorRunnable(Podcast_1610283831_0b1d79c2ef activity)
	{
		outer = activity;
	}
	
	@Override public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
