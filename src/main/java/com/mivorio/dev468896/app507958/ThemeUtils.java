package com.mivorio.dev468896.app507958;

import android.content.Context;

/**
 * Theme and layout settings read from the app's resources.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Whether grids pick their column count from the screen width. */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The width, in pixels, that the minimum column count is laid out for. */
    public static int getGridReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
