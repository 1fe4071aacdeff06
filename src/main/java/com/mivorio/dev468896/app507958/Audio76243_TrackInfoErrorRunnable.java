/*
 * Runnable that removes dialog 3 of the Audio76243 screen and then tells the user, in a long
 * toast, that the track info could not be fetched.
 */
package com.mivorio.dev468896.app507958;

import android.widget.Toast;

final class Audio76243_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio76243 audio;

  Audio76243_TrackInfoErrorRunnable(Audio76243 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Replaces dialog 3 with a toast; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
