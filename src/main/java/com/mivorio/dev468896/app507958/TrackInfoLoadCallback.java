/*
 * Fills the player's track-info fields from a loaded TrackInfo plus the item's title and
 * description, then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev468896.app507958;

final class TrackInfoLoadCallback implements TrackInfoListener {
	
    final Audioplayer_1610272761_39aded09d7 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audioplayer_1610272761_39aded09d7 parent, AudioItem track) {
		owner = parent;
		item = track;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with the artist, album and year set to empty strings
        // so that no stale values from an earlier track remain.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Unlike ClearTrackInfoRunnable, this prepares the dialog after the fields and views are
        // updated and just before showing it.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
	}
	
}
