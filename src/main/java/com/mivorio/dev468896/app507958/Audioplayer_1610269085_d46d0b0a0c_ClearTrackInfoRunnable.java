package com.mivorio.dev468896.app507958;

// Shows the track info dialog with only the item's own title and description
final class Audioplayer_1610269085_d46d0b0a0c_ClearTrackInfoRunnable implements Runnable {
	final AudioItem item;
    
    Audioplayer_1610269085_d46d0b0a0c_ClearTrackInfoRunnable(Audioplayer_1610269085_d46d0b0a0c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Matches the TrackInfoLoadCallback listener with null trackInfo, except access$5100 runs before the fields
        // are set.
        this.owner.removeDialog(3);
        Audioplayer_1610269085_d46d0b0a0c.access$4900(this.owner);
        Audioplayer_1610269085_d46d0b0a0c.access$5100(this.owner);
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Audioplayer_1610269085_d46d0b0a0c.access$4700(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
    
    final Audioplayer_1610269085_d46d0b0a0c owner;
}
