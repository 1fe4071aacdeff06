/*
 * Fills the player's track-info fields using only the audio item's own title and description, with
 * the other fields blanked, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev468896.app507958;

final class ClearTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audioplayer_1610272761_39aded09d7 owner;
	
	ClearTrackInfoRunnable(Audioplayer_1610272761_39aded09d7 parent, AudioItem track) {
		owner = parent;
		item = track;
	}
	
	@Override
	public void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        // Only the item's title and description are known here. The other fields are set to empty
        // strings so that values from an earlier track do not show.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
	
}
