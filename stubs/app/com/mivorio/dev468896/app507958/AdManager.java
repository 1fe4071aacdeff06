// Stand-in for the ad service, which is not rebuilt: banners stay empty and an interstitial
// goes straight on to the screen it was to open. Built with the app (stubs/app is a main source root).
package com.mivorio.dev468896.app507958;

import android.app.Activity;
import android.widget.LinearLayout;

import com.mivorio.dev468896.app507958.ads.AdPlacement;

public final class AdManager {
    private AdManager() {
    }

    public static void initialize() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void loadBanner(Activity activity, LinearLayout layout, AdPlacement placement) {
    }

    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    public static void onActivityRestart() {
    }
}
