/*
 * Start screen built on DashboardActivity. The overrides describe a single-column linear list with
 * separators, the app name as title, the Up arrow hidden and no Up action. createAdapter fills the
 * list from the class names in R.array.activity_000_classes. Each row shows the name
 * AppUtils.getAppName returns for its position, and tapping a row starts the activity named by the
 * application package plus that entry.
 */
package com.mivorio.dev468896.app507958;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The app's start screen: lists the screens of R.array.activity_000_classes and opens the tapped one. */
public class LauncherActivity extends DashboardActivity {
    @Override protected boolean isSubActivity() { return false; }
    @Override public String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected String getActivityType() { return "Dashboard"; }
    @Override protected String getActivityTitle() { return getString(R.string.app_name); }
    /**
     * AdHelper.isEnabled returns false for "none", so this screen shows no ads.
     * shouldShowContentAd follows the same answer.
     */
    @Override protected boolean shouldShowAds() { return new AdHelper().isEnabled(this, "none"); }
    @Override protected void setContentLayout() { setContentView(R.layout.dashboard_main); }
    @Override protected boolean shouldHideHomeUp() { return true; }
    @Override protected boolean shouldShowContentAd() { return shouldShowAds(); }
    @Override protected int getLayoutType() { return LINEAR; }
    @Override protected int getDecorationType() { return 2; } // SEPARATOR
    @Override protected float getDecorationSize() { return 0; }
    @Override protected int getColumnCount() { return 1; }
    @Override protected int getColumnSpacing() { return 0; }
    @Override protected float getItemAspectRatio() { return 0; }
    @Override protected float getMinItemWidth() { return 0; }
    @Override protected int getMinColumns() { return 1; }
    @Override protected int getMaxColumns() { return 1; }
    @Override protected boolean isStretchEnabled() { return false; }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        // The array is read once, when the adapter is created. Both the row count and the click
        // targets come from this copy.
        final String[] screens = getActivityClasses();
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, so an empty anonymous subclass is used. The root of
                // simple_list_item_1 is a TextView, which is what onBindViewHolder casts itemView
                // to.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(AppUtils.getAppName(LauncherActivity.this, position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read from the holder when the click happens, not
                        // captured at bind time. The class name is the package name, a dot, then
                        // the entry, so an entry "X" opens "<package>.X".
                        startActivity(new Intent().setClassName(LauncherActivity.this,
                                getPackageName() + "." + screens[holder.getAdapterPosition()]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                // Equal to the array length, so every entry gets exactly one row.
                return screens.length;
            }
        };
    }
}
