/*
 * Declares a broadcast receiver whose onReceive body is empty, so every delivered intent is
 * ignored.
 */
package com.mivorio.dev468896.app507958;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    // Intentionally does nothing.
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
