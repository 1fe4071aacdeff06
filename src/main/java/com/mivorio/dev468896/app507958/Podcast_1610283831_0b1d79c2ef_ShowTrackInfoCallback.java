package com.mivorio.dev468896.app507958;

final class Podcast_1610283831_0b1d79c2ef_ShowTrackInfoCallback implements InfoTask.Callback
{
	final Podcast_1610283831_0b1d79c2ef outer;
	final AudioItem item;
	
	Podcast_1610283831_0b1d79c2ef_ShowTrackInfoCallback(Podcast_1610283831_0b1d79c2ef activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
	
	@Override public final void onInfoReady(StreamMetadata result)
	{
		outer.showTrackInfo(item, result);
	}
	
	@Override public final void onError(String errorDescription, int errorType)
	{
		switch (errorType)
		{
			case -3:
			// Only error types -3 and -1 record the description in lastBadHtml; all other types are
			// ignored.
			case -1:
				outer.lastBadHtml = errorDescription;
				break;
		}
	}
}
