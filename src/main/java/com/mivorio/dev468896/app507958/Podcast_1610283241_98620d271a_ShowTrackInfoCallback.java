/*
 * Passes a stream info lookup's result for one item to the podcast screen: metadata goes to
 * showTrackInfo, and errors with code -3 or -1 keep their text in lastBadHtml.
 */
package com.mivorio.dev468896.app507958;

/**
 * Metadata callback bound to one podcast screen and one item.
 */
final class Podcast_1610283241_98620d271a_ShowTrackInfoCallback implements InfoTask.Callback {
    final Podcast_1610283241_98620d271a podcast;
    final AudioItem item;

    Podcast_1610283241_98620d271a_ShowTrackInfoCallback(Podcast_1610283241_98620d271a podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onInfoReady(StreamMetadata metadata) {
        podcast.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String shortError, int code) {
        // StreamInfoTask reports -1 for a page it can't fetch and -3 for one that isn't a status
        // page; other codes are ignored.
        switch (code) {
            case -3: /* fall through */
            case -1:
                podcast.lastBadHtml = shortError;
                break;
            default:
                break;
        }
    }
}
