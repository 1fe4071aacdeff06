/*
 * Runnable that fills the Audio76244 screen's track-info fields for one item from its title and
 * description alone, leaves artist, album, year and trackInfoShoutcast blank, and then opens
 * dialog 2.
 */
package com.mivorio.dev468896.app507958;

final class Audio76244_ClearTrackInfoRunnable implements Runnable
{
    final /* synthetic */ Audio76244 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio76244_ClearTrackInfoRunnable(final Audio76244 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Same result as a null track info in Audio76244_TrackInfoLoadCallback, except linkCurrentItem runs before the
     * fields are filled in.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed first, before dialog 2 opens at the end of this run.
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfo();
        this.this$0.linkCurrentItem();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.removeSecondaryDialog();
        // showingTrackInfo is already true when showDialog(2) runs, so the dialog is built with
        // the flag set.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
