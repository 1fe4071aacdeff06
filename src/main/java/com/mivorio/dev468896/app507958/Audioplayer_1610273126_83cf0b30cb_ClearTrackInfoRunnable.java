/*
 * Sets the owner's track fields from item alone, with artist, album, year and shoutcast empty,
 * then calls startSong and shows dialog 2.
 */
package com.mivorio.dev468896.app507958;

final class Audioplayer_1610273126_83cf0b30cb_ClearTrackInfoRunnable implements Runnable {
    final Audioplayer_1610273126_83cf0b30cb owner;
    final AudioItem item;

    Audioplayer_1610273126_83cf0b30cb_ClearTrackInfoRunnable(Audioplayer_1610273126_83cf0b30cb owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);

        // Remove the timeout Runnable
        this.owner.destroyTrackInfoTimeout();

        // Unlike in the TrackInfoLoadCallback, this runs before the fields are set, right after
        // destroyTrackInfoTimeout, rather than after startSong.
        this.owner.destroyTrackInfoDialogAfterTimeout();

        // Set the (empty) track info
        this.owner.trackInfoTitle = this.item.title;
        // Empty strings, not null, so the fields hold text even with no info.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Now start the song
        this.owner.startSong();
        this.owner.showingTrackInfo = true;

        // Show the track info dialog
        this.owner.showDialog(2);
    }
}
