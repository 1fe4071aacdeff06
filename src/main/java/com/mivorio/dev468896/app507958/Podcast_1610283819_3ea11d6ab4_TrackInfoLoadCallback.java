/*
 * Fills the podcast activity's track-info fields from a TrackInfo for one AudioItem and opens
 * dialog 2 after removing dialog 3 and stopping the track-info lookup; a null info leaves artist,
 * album and year as empty strings.
 */
package com.mivorio.dev468896.app507958;

final class Podcast_1610283819_3ea11d6ab4_TrackInfoLoadCallback implements TrackInfoListener {
	Podcast_1610283819_3ea11d6ab4_TrackInfoLoadCallback(Podcast_1610283819_3ea11d6ab4 this$0, AudioItem paramAudioItem) {this.this$0 = this$0;this.item = paramAudioItem;}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		// Title and description always come from the item, never from the info.
		this$0.trackInfoTitle = item.title;

		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;

		this$0.refreshTrackInfo();

		this$0.showingTrackInfo = true;

		this$0.updateViews();
		this$0.showDialog(2);
	}
	final AudioItem item;
	final Podcast_1610283819_3ea11d6ab4 this$0;
}
