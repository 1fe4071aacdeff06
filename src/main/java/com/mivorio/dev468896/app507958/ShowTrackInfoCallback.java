/*
 * Adapts InfoTask results to the player: ready metadata is passed to showTrackInfo together with
 * the item.
 */
package com.mivorio.dev468896.app507958;

final class ShowTrackInfoCallback implements InfoTask.Callback {
    final Audioplayer_1610272761_39aded09d7 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Audioplayer_1610272761_39aded09d7 parent, AudioItem track) {
        owner = parent;
        item = track;
    }

    @Override
    public void onInfoReady(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is
        // ignored, and no message is shown.
        if (errorCode == -3 
                || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
    
}
