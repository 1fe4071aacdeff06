/*
 * Checks LauncherActivity's dashboard and options menu in an activity set up through Robolectric.
 * The dashboard's row count must equal the activity_000_classes array. Tapping a row must start
 * the activity class at that row's index. The share item must send ACTION_SEND text, and the rate
 * item must open the app's market URI.
 */
package com.mivorio.dev468896.app507958;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);

    @Test
    public void dashboardListsTheScreensAndOpensTheTappedOne() {
        RecyclerView list = launcher.findViewById(R.id.recycler);
        // A RecyclerView creates no child views until it is measured and laid out.
        list.measure(0, 0);
        // A height of 10000 px leaves room to lay out every row, so getChildCount equals the
        // number of entries.
        list.layout(0, 0, 480, 10000);
        assertEquals(launcher.getResources().getStringArray(R.array.activity_000_classes).length, list.getChildCount());
        // The class's position in the dashboard is used directly as a child index, which holds
        // only because every row from position 0 is laid out.
        int index = AppUtils.getActivityIndex(launcher, Htmlarchive_1610288008_5fd9fb1fea.class.getName());
        TextView entry = (TextView) list.getChildAt(index);
        assertEquals("HTML Archive", entry.getText().toString());
        entry.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Htmlarchive_1610288008_5fd9fb1fea.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void shareItemStartsAShareIntent() {
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Mivorio: market://details?id=" + launcher.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void otherItemsGoThroughAppUtils() {
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.rate_app));
        Intent rate = shadowOf(launcher).getNextStartedActivity();
        // The rate item has no share text to check; the market URI is carried as the intent's
        // data.
        assertEquals(Uri.parse("market://details?id=" + launcher.getPackageName()), rate.getData());
    }
}
