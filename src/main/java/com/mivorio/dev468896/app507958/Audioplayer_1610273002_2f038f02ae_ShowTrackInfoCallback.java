/*
 * Receives a DownloadCallback result for val$item and passes the metadata to the owner's
 * showTrackInfo.
 */
package com.mivorio.dev468896.app507958;

final class Audioplayer_1610273002_2f038f02ae_ShowTrackInfoCallback implements TrackLoadCallbacks.DownloadCallback {
    final Audioplayer_1610273002_2f038f02ae this$0;
    final AudioItem val$item;

    Audioplayer_1610273002_2f038f02ae_ShowTrackInfoCallback(Audioplayer_1610273002_2f038f02ae audioplayer_1610273002_2f038f02ae, AudioItem audioitem) {
        this$0 = audioplayer_1610273002_2f038f02ae;
        val$item = audioitem;
    }

    @Override
    public final void onDownloaded(StreamMetadata metadata) {
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store html in lastBadHtml; other codes are dropped, keeping the
        // previous value.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = html;
        }
    }

}
