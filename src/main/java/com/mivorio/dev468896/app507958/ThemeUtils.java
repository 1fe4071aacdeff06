package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.content.res.TypedArray;
import android.util.TypedValue;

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

    /** The resource id an attribute of the context's theme points to; 0 if the theme lacks it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of the theme (style) themeRes. */
    public static int getTextColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The colour an attribute of the context's theme holds (e.g. R.attr.colorPrimary); 0 if none. */
    public static int getColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** Black or white, whichever stands out against color. */
    public static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** A colour half way from activeColor towards color: the dimmed (inactive) form of activeColor. */
    public static int getDimmedColor(int color, int activeColor) {
        return ColorUtils.blendARGB(activeColor, color, 0.5f);
    }
}
