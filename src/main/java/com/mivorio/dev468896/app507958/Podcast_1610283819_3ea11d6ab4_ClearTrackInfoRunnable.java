/*
 * Shows dialog 2 for an item with no looked-up tags. Dialog 3 is removed and the lookup stopped,
 * title and description come from the item and the other fields are blanked. Then refreshTrackInfo
 * and updateViews run.
 */
package com.mivorio.dev468896.app507958;

final class Podcast_1610283819_3ea11d6ab4_ClearTrackInfoRunnable implements Runnable {
	Podcast_1610283819_3ea11d6ab4_ClearTrackInfoRunnable(Podcast_1610283819_3ea11d6ab4 this$0, AudioItem paramAudioItem) {this.this$0 = this$0;this.item = paramAudioItem;}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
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
