package com.mivorio.dev468896.app507958;

final class Audio76243_ClearTrackInfoRunnable
  implements Runnable
{
  final Audio76243 audio;
  final AudioItem item;

  Audio76243_ClearTrackInfoRunnable(Audio76243 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only title and description. Here prepareTrackInfoDialog runs before the
    // fields are set, unlike Audio76243_TrackInfoLoadCallback.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackGenre = "";
    this.audio.trackDescription = this.item.description;
    this.audio.refreshTrackInfoView();
    this.audio.trackInfoReady = true;
    this.audio.showDialog(2);
  }
}
