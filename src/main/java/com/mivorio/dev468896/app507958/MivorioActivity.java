package com.mivorio.dev468896.app507958;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of every screen. onCreate sets the content through setContentLayout() and sets up the
 * action bar: the screen's title, and Up on sub-activities.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** True when the window runs activity transitions (MivorioRecyclerActivity waits for its list on reenter). */
    protected boolean useSharedElementTransitions;
    /** Set when a deferred setup has been asked for; completeSetup() then runs at once. */
    protected boolean setupRequested;

    protected abstract boolean isSubActivity();
    public abstract String[] getActivityClasses();
    protected abstract String getActivityType();
    protected abstract String getActivityTitle();
    protected abstract boolean shouldShowAds();
    protected abstract void setContentLayout();

    /** Loads the screen's content ad; overrides call super first. */
    public void refreshAds() {
    }

    /** The toolbar's background and text colours changed; -1 means not set. */
    protected void applyColors(int backgroundColor, int foregroundColor) {
    }

    /** The selected position in the screen's list changed; -1 means none. */
    protected void onPositionChanged(int position, int previousPosition) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useSharedElementTransitions = getWindow().hasFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        setContentLayout();
        setTitle(getActivityTitle());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isSubActivity());
        }
    }

    /** Hands the screen the action bar's background colour once its content is in place; the foreground is the screen's own (-1). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyColors(ThemeUtils.getColorAttr(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (shouldShowAds()) {
            refreshAds();
        }
    }

    protected void setActivityTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The screens' onCreateOptionsMenu ends here; what the flag selected is not known (false on audio, true on podcast screens). */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isSubActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A screen that is already finishing needs no setup. */
    protected boolean shouldDeferSetup(Activity activity) {
        return activity.isFinishing();
    }

    /** Last step of a screen's creation, after its content is in place: the content ad. */
    protected void completeSetup() {
        setupRequested = false;
        if (shouldShowAds()) {
            refreshAds();
        }
    }

    /** Decides from a screen's ad configuration whether it shows ads; "none" means no ads. */
    public static class AdHelper {
        public boolean isEnabled(Activity activity, String adConfig) {
            return !"none".equals(adConfig);
        }
    }
}
