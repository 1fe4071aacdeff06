/*
 * Called with the result of a track info load for item; title and description always come from
 * item, and artist, album and year from trackInfo when it is not null.
 */
package com.mivorio.dev468896.app507958;

// Fills in and shows the track info dialog once track info has been loaded
final class Audioplayer_1610269085_d46d0b0a0c_TrackInfoLoadCallback implements TrackInfoListener {
	final AudioItem item;
	
    Audioplayer_1610269085_d46d0b0a0c_TrackInfoLoadCallback(Audioplayer_1610269085_d46d0b0a0c owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        // access$4900 runs before any field is written, as in the Clear runnable.
        Audioplayer_1610269085_d46d0b0a0c.access$4900(owner);
        owner.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } 
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        // Here access$4700 follows the field writes and access$5100 follows showingTrackInfo =
        // true, whereas the Clear runnable calls access$5100 before setting the fields.
        Audioplayer_1610269085_d46d0b0a0c.access$4700(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1610269085_d46d0b0a0c.access$5100(owner);
        owner.showDialog(2);
    }
    
    final Audioplayer_1610269085_d46d0b0a0c owner;
}
