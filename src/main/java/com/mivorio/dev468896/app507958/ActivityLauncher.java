package com.mivorio.dev468896.app507958;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen once whatever stood before it (an interstitial ad) is done. */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
