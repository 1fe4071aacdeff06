/*
 * Fills the podcast activity's track-info fields from a TrackInfo loaded for one AudioItem, with
 * empty strings for artist, album and year when info is null, then opens dialog 2.
 */
package com.mivorio.dev468896.app507958;

final class Podcast_1610283831_0b1d79c2ef_TrackInfoLoadCallback implements LoadCallback
{
	final Podcast_1610283831_0b1d79c2ef outer;
	final AudioItem item;
	
	Podcast_1610283831_0b1d79c2ef_TrackInfoLoadCallback(Podcast_1610283831_0b1d79c2ef activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
	
	@Override public final void onTrackInfoLoaded(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		// Unlike in ClearTrackInfoRunnable, removeTrackInfoDialog comes after the fields are
		// filled, right before dialog 2 opens.
		outer.removeTrackInfoDialog();
		outer.showDialog(2);
	}
}
