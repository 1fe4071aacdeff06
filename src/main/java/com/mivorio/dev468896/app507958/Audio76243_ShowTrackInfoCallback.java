/*
 * Passes a finished metadata lookup for item to Audio76243.showTrackInfo; on error, saves the html
 * to lastBadHtml.
 */
package com.mivorio.dev468896.app507958;

final class Audio76243_ShowTrackInfoCallback
  implements InfoTask.Callback
{
  final Audio76243 audio;
  final AudioItem item;

  Audio76243_ShowTrackInfoCallback(Audio76243 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onInfoReady(StreamMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 record the html; any other code leaves lastBadHtml unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }
}
