/*
 * On the podcast screen, shows dialog 2 for an item without looked-up tags. Dialog 3 is removed
 * and access$4200 and access$4400 run. Title and description come from the item and the other
 * fields are blanked before access$4000 and showDialog(2).
 */
package com.mivorio.dev468896.app507958;

final class Podcast_1610283241_98620d271a_ClearTrackInfoRunnable implements Runnable {
    final Podcast_1610283241_98620d271a podcast;
    final AudioItem item;

    Podcast_1610283241_98620d271a_ClearTrackInfoRunnable(Podcast_1610283241_98620d271a podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast_1610283241_98620d271a.access$4200(podcast);
        Podcast_1610283241_98620d271a.access$4400(podcast);
        podcast.trackInfoTitle = item.title;
        // Blanking overwrites any artist, album or year left from an earlier track.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast_1610283241_98620d271a.access$4000(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
