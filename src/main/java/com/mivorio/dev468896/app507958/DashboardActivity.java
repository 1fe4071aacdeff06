/*
 * Base screen for dashboard-style activities, where subclasses use two abstract hooks to choose
 * whether the Up button is hidden and whether a banner ad is loaded. When Up stays enabled,
 * onCreate records this class's position in getActivityClasses(). The options menu gains a Share
 * action that launches the share intent, and other items go to AppUtils before the superclass.
 */
package com.mivorio.dev468896.app507958;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity
    extends MivorioRecyclerActivity
{
    private ImageView backgroundImage;

    /**
     * Position of this class in getActivityClasses(), where each entry is a name relative to the
     * package; it stays -1 when Up is hidden or no entry matches.
     */
    int matchedIndex = -1;

    //=========================================================================
    //  Public methods
    //-------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideHomeUp()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        else {
            // The lookup runs only while the index is still -1. Example: with package p, class
            // p.Detail and names {"Main", "Detail"}, the loop stops at i = 1.
            if (matchedIndex == -1) {
                // Find the index of this activity among the listed activity names (-1 if not listed).
                String[] allActivityNames = getActivityClasses();
                String activityName = getClass().getName();
                String packagePrefix = getPackageName() + ".";
                int n = allActivityNames.length;
                matchedIndex = -1;
                for (int i = 0; i < n; ++i) {
                    String name = allActivityNames[i];
                    if (activityName.equals(packagePrefix + name)) {
                        matchedIndex = i;
                        break;
                    }
                }
            }
        }

        // The current content view must contain contentAdLayout; AdManager.initialize runs whether
        // or not a banner was requested.
        if (shouldShowContentAd()) {
            LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadBanner(this, contentAdLayout);
        }
        AdManager.initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Share is added in code after the inflated items and is always shown in the action bar;
        // onOptionsItemSelected matches on its id.
        MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the image's drawables and the field so the destroyed activity no longer refers to
        // them.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share: {
                // Share button was tapped
                startActivity(ShareHelper.createShareIntent(this));
                return true;
            }

            default: {
                // AppUtils gets the first chance at the item; the superclass sees it only when
                // AppUtils returns false.
                return AppUtils.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected abstract boolean shouldHideHomeUp();
    protected abstract boolean shouldShowContentAd();
}
