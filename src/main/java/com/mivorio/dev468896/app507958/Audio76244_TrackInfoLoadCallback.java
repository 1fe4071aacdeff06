/*
 * On loaded track info for val$item, removes dialog 3, calls hideTrackInfo, fills the owner's
 * trackInfo* fields, then calls removeSecondaryDialog and linkCurrentItem and shows dialog 2.
 * this$0 is the owning Audio76244.
 */
package com.mivorio.dev468896.app507958;

final class Audio76244_TrackInfoLoadCallback implements TrackInfoListener
{
    final /* synthetic */ Audio76244 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio76244_TrackInfoLoadCallback(final Audio76244 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With null trackInfo, artist, album and year all become empty strings; the else branch
        // writes the same "" through a local alias of this$0.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            final Audio76244 this$0 = this.this$0;
            final String s = "";
            this.this$0.trackInfoAlbum = s;
            this$0.trackInfoYear = s;
            this$0.trackInfoArtist = s;
        }
        // Shoutcast is emptied whether or not trackInfo is null.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.removeSecondaryDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.linkCurrentItem();
        this.this$0.showDialog(2);
    }
}
