/*
 * Shows dialog 2 for val$item without looked-up info: artist, album, year and shoutcast are set to
 * empty strings, and title and description come from the item.
 */
package com.mivorio.dev468896.app507958;

final class Audioplayer_1610273002_2f038f02ae_ClearTrackInfoRunnable implements Runnable {
    final Audioplayer_1610273002_2f038f02ae this$0;
    final AudioItem val$item;

    Audioplayer_1610273002_2f038f02ae_ClearTrackInfoRunnable(Audioplayer_1610273002_2f038f02ae audioplayer_1610273002_2f038f02ae, AudioItem audioitem) {
        this$0 = audioplayer_1610273002_2f038f02ae;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // safeRemoveDialog runs after dialog 3 is removed and before the fields change; the
        // sequence matches this screen's TrackInfoLoadCallback with null info.
        this$0.safeRemoveDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.showTrackInfoStatus();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoView();
        this$0.showDialog(2);
    }

}
