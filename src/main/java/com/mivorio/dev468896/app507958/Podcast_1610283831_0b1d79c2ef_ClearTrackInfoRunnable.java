/*
 * Opens dialog 2 for one AudioItem with only its title and description filled in, after dialog 3
 * and the earlier track-info state are dropped; the artist, album, year and SHOUTcast fields are
 * blanked.
 */
package com.mivorio.dev468896.app507958;

final class Podcast_1610283831_0b1d79c2ef_ClearTrackInfoRunnable
	implements Runnable
{
	final Podcast_1610283831_0b1d79c2ef outer;
	final AudioItem item;
	
	Podcast_1610283831_0b1d79c2ef_ClearTrackInfoRunnable(Podcast_1610283831_0b1d79c2ef activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
	
	@Override public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.removeTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
