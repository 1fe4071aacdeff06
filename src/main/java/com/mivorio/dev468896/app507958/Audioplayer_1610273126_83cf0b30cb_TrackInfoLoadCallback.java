/*
 * LoadCallback for one item: on track info it removes dialog 3, calls destroyTrackInfoTimeout,
 * fills the owner's trackInfo* fields, calls startSong and shows dialog 2.
 */
package com.mivorio.dev468896.app507958;

final class Audioplayer_1610273126_83cf0b30cb_TrackInfoLoadCallback implements LoadCallback
{
    final Audioplayer_1610273126_83cf0b30cb owner;
    final AudioItem item;

    Audioplayer_1610273126_83cf0b30cb_TrackInfoLoadCallback(Audioplayer_1610273126_83cf0b30cb owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);

        // Remove the timeout Runnable
        this.owner.destroyTrackInfoTimeout();

        // Set the track info
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty artist, album and year; shoutcast is always emptied, and
        // title and description always come from item.
        if (trackInfo != null)
        {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Now start the song
        this.owner.startSong();
        this.owner.showingTrackInfo = true;

        // Runs after startSong and showingTrackInfo here, while the ClearTrackInfoRunnable calls
        // it before setting any field.
        this.owner.destroyTrackInfoDialogAfterTimeout();

        // Show the track info dialog
        this.owner.showDialog(2);
    }
}
