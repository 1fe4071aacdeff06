package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/** Draws the theme's list divider between the rows of a grid. */
public class SeparatorItemDecoration extends DividerItemDecoration {
    public SeparatorItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
