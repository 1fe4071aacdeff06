package com.mivorio.dev468896.app507958;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.view.MenuItem;
import android.widget.Toast;

/** The app's screens as listed in R.array.activity_000_classes, and the app-wide menu items. */
public final class AppUtils {
    private AppUtils() {
    }

    /** Index of this screen in R.array.activity_000_classes, -1 if it is not listed. */
    public static int getActivityIndex(Activity activity) {
        return getActivityIndex(activity, activity.getClass().getName());
    }

    /** Index of the screen class className (fully qualified) in R.array.activity_000_classes, -1 if not listed. */
    public static int getActivityIndex(Context context, String className) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < names.length; i++) {
            if (className.equals(context.getPackageName() + "." + names[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Title of the screen at index in R.array.activity_000_classes (its <Name>_activity_title); the app's name for -1. */
    public static String getAppName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= names.length) {
            return context.getString(R.string.app_name);
        }
        int id = context.getResources().getIdentifier(names[index] + "_activity_title", "string", context.getPackageName());
        return context.getString(id);
    }

    /** Handles the app-wide items of dashboard_options_menu; false for any other item. */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() != R.id.rate_app) {
            return false;
        }
        try {
            ShareHelper.openUrl(activity, "market://details?id=" + activity.getPackageName());
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
