/*
 * InfoTask.Callback that passes the metadata read for one item to the Audio76244 screen's
 * showShoutcastInfo; on an error it only records the failing URL.
 */
package com.mivorio.dev468896.app507958;

final class Audio76244_ShowTrackInfoCallback implements InfoTask.Callback
{
    final Audio76244 owner;
    final AudioItem item;
    
    Audio76244_ShowTrackInfoCallback(final Audio76244 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(final String url, final int reason) {
        // Only codes -3 and -1 store the URL in lastBadHtml; any other code leaves it
        // unchanged.
        if (reason == -3 || reason == -1) {
            this.owner.lastBadHtml = url;
        }
    }
    
    @Override
    public final void onInfoReady(final StreamMetadata streamMetadata) {
        // The item captured at construction goes along, so the screen knows which track the
        // metadata belongs to.
        this.owner.showShoutcastInfo(this.item, streamMetadata);
    }
}
