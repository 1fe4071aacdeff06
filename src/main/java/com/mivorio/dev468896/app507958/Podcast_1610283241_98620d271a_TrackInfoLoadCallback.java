/*
 * Fills the podcast screen's track-info fields once a track-info load finishes, then opens dialog
 * 2. Title and description always come from the item. Artist, album and year come from the loaded
 * TrackInfo, or are blanked when it is null so that no earlier track's values remain.
 */
package com.mivorio.dev468896.app507958;

final class Podcast_1610283241_98620d271a_TrackInfoLoadCallback implements TrackInfoListener {
    final Podcast_1610283241_98620d271a podcast;
    final AudioItem item;

    Podcast_1610283241_98620d271a_TrackInfoLoadCallback(Podcast_1610283241_98620d271a podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo p) {
        podcast.removeDialog(3);
        Podcast_1610283241_98620d271a.access$4200(podcast);
        podcast.trackInfoTitle = item.title;
        if (p != null) {
            podcast.trackInfoArtist = p.artist;
            podcast.trackInfoAlbum = p.album;
            podcast.trackInfoYear = p.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is cleared for every track.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast_1610283241_98620d271a.access$4000(podcast);
        // The flag is set before access$4400 and showDialog(2), so both run with it already true.
        podcast.showingTrackInfo = true;
        Podcast_1610283241_98620d271a.access$4400(podcast);
        podcast.showDialog(2);
    }
}
