/*
 * Shows the looked-up TrackInfo of one podcast AudioItem: dialog 3 is removed, the activity's
 * track fields get the item's title and description and the info's artist, album and year, the
 * SHOUTcast field is blanked, and dialog 2 opens with showingTrackInfo set.
 */
package com.mivorio.dev468896.app507958;

/** Inner class that shows track or playlist item info */
final class Podcast_1610283143_9b9fa2c168_TrackInfoLoadCallback implements TrackInfoListener {

    final /* synthetic */ Podcast_1610283143_9b9fa2c168 this$0;

	final /* synthetic */ AudioItem item;

	Podcast_1610283143_9b9fa2c168_TrackInfoLoadCallback(Podcast_1610283143_9b9fa2c168 aductivity, AudioItem aitem) {
		this.this$0 = aductivity;
		this.item = aitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Show track info
			this.this$0.removeDialog(3);
			Podcast_1610283143_9b9fa2c168.access$4200(this.this$0);

			this.this$0.trackTitle = this.item.title;
	        // A null info still opens the dialog, with empty strings rather than null for artist,
	        // album and year.
	        if (info != null) {
	    		this.this$0.trackArtist = info.artist;
	    		this.this$0.trackAlbum = info.album;
	    		this.this$0.trackYear = info.year;
            }
	        else {
	    		this.this$0.trackArtist = "";
	    		this.this$0.trackAlbum = "";
	    		this.this$0.trackYear = "";
            }
	        this.this$0.trackShoutcast = "";
	        this.this$0.trackDescription = this.item.description;
    		Podcast_1610283143_9b9fa2c168.access$4000(this.this$0);
			this.this$0.showingTrackInfo = true;
    		Podcast_1610283143_9b9fa2c168.access$4400(this.this$0);
			this.this$0.showDialog(2);
	}

}
