/*
 * Swaps dialog 3 for dialog 2 showing only the item's title and description. It calls the
 * activity's access$4200 and access$4400, sets the track fields, and calls access$4000 before
 * setting showingTrackInfo.
 */
package com.mivorio.dev468896.app507958;

/** Inner class that shows playlist item info without extra track details */
final class Podcast_1610283143_9b9fa2c168_ClearTrackInfoRunnable implements Runnable {

    final /* synthetic */ Podcast_1610283143_9b9fa2c168 this$0;

	final /* synthetic */ AudioItem item;

	Podcast_1610283143_9b9fa2c168_ClearTrackInfoRunnable(Podcast_1610283143_9b9fa2c168 aductivity, AudioItem aitem) {
		this.this$0 = aductivity;
		this.item = aitem;
	}

	@Override
	public final void run() {
    	this.this$0.removeDialog(3);
    	Podcast_1610283143_9b9fa2c168.access$4200(this.this$0);
    	Podcast_1610283143_9b9fa2c168.access$4400(this.this$0);
		this.this$0.trackTitle = this.item.title;
		// Empty strings stop fields left from an earlier track from appearing in dialog 2.
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.item.description;
    	Podcast_1610283143_9b9fa2c168.access$4000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
