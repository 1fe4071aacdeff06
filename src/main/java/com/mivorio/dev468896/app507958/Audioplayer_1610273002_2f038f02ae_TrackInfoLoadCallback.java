/*
 * Fills the owner's trackInfo* fields from info and val$item and shows dialog 2, in the same step
 * order as this screen's ClearTrackInfoRunnable.
 */
package com.mivorio.dev468896.app507958;

final class Audioplayer_1610273002_2f038f02ae_TrackInfoLoadCallback implements TrackInfoListener {
    final Audioplayer_1610273002_2f038f02ae this$0;
    final AudioItem val$item;

    Audioplayer_1610273002_2f038f02ae_TrackInfoLoadCallback(Audioplayer_1610273002_2f038f02ae audioplayer_1610273002_2f038f02ae, AudioItem audioitem) {
        this$0 = audioplayer_1610273002_2f038f02ae;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        this$0.safeRemoveDialog();
        this$0.trackInfoTitle = val$item.title;
        // For null info, artist, album and year become ""; shoutcast is emptied either way, and
        // title and description never come from info.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showTrackInfoStatus();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoView();
        this$0.showDialog(2);
    }

}
