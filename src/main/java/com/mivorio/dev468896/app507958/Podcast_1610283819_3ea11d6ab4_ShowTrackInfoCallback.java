/*
 * Hands an InfoTask result for one AudioItem to its podcast activity's showTrackInfo, and keeps
 * the stream URL of a lookup that failed.
 */
package com.mivorio.dev468896.app507958;

final class Podcast_1610283819_3ea11d6ab4_ShowTrackInfoCallback implements InfoTask.Callback {
	Podcast_1610283819_3ea11d6ab4_ShowTrackInfoCallback(Podcast_1610283819_3ea11d6ab4 owner, AudioItem item) {this.owner = owner;this.item = item;}

	@Override
	public final void onInfoReady(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int reason) {
		// StreamInfoTask reports an error before it hands on the result, so lastUrl is already set
		// when showTrackInfo runs.
		if ((reason == -3) || (reason == -1))
			owner.lastUrl = url;
	}
	final AudioItem item;
	final Podcast_1610283819_3ea11d6ab4 owner;
}
