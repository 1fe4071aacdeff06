/*
 * Fills the Audio76243 screen's track fields when track info for item arrives, then shows dialog
 * 2; title and description always come from item, the rest from trackInfo.
 */
package com.mivorio.dev468896.app507958;

final class Audio76243_TrackInfoLoadCallback
  implements TrackInfoListener
{
  final Audio76243 audio;
  final AudioItem item;

  Audio76243_TrackInfoLoadCallback(Audio76243 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackTitle = this.item.title;
    // A null trackInfo leaves artist, album and year as empty strings rather than null.
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackGenre = "";
    this.audio.trackDescription = this.item.description;
    this.audio.refreshTrackInfoView();
    this.audio.trackInfoReady = true;
    // Runs after the fields and trackInfoReady are set, whereas Audio76243_ClearTrackInfoRunnable
    // calls it first.
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
