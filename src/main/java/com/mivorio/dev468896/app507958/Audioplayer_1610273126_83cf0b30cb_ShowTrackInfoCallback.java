/*
 * Forwards a metadata lookup result for item to the owner's showTrackInfo and keeps the error text
 * for two codes.
 */
package com.mivorio.dev468896.app507958;

final class Audioplayer_1610273126_83cf0b30cb_ShowTrackInfoCallback implements InfoTask.Callback
{
    final Audioplayer_1610273126_83cf0b30cb owner;
    final AudioItem item;

    Audioplayer_1610273126_83cf0b30cb_ShowTrackInfoCallback(Audioplayer_1610273126_83cf0b30cb owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReady(StreamMetadata result)
    {
        // Display the track info
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String result, int statusCode)
    {
        // Only -3 and -1 save result to lastBadHtml; other status codes change nothing.
        if (statusCode == -3 || statusCode == -1)
        {
            this.owner.lastBadHtml = result;
        }
    }
}
