package com.mivorio.dev468896.app507958;

/** Inner class for stream info callback */
final class Podcast_1610283143_9b9fa2c168_ShowTrackInfoCallback implements StreamInfoTask.Callback {

    final /* synthetic */ Podcast_1610283143_9b9fa2c168 this$0;

	final /* synthetic */ AudioItem item;

	Podcast_1610283143_9b9fa2c168_ShowTrackInfoCallback(Podcast_1610283143_9b9fa2c168 aductivity, AudioItem aitem) {
		this.this$0 = aductivity;
		this.item = aitem;
	}

	@Override
	public final void onMetadata(StreamMetadata info) {
		// Stream metadata is passed straight to the activity for this item.
		Podcast_1610283143_9b9fa2c168.access$2500(this.this$0, item, info);
	}

	@Override
	public final void onError(String error, int responseCode) {
		// Remember the error text for these response codes
		switch (responseCode) {
		// Only response codes -3 and -1 keep the error text. Other codes are ignored.
		case -3:
		case -1:
			this.this$0.lastBadHtml = error;
			break;
		}
	}

}
