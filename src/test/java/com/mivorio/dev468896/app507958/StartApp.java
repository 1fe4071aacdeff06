/*
 * Launches the dashboard under Robolectric, lays out its list, and prints the screen title
 * followed by the text of each bound row, one indented line per row.
 */
package com.mivorio.dev468896.app507958;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric (its host here): `mvn -q test -Dtest=StartApp` prints the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        RecyclerView list = launcher.findViewById(R.id.recycler);
        list.measure(0, 0);
        // A 10000-pixel height lets the list bind rows far down the dashboard; rows below the
        // laid-out height are not children, so the loop would not print them.
        list.layout(0, 0, 480, 10000);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
