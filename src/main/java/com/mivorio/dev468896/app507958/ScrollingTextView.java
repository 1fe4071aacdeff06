/*
 * A TextView that always reports being focused and ignores every loss of view or window focus.
 * TextView's marquee ellipsizing runs only for a focused or selected view, so this lets the text
 * keep scrolling without real focus.
 */
package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused()
    {
        // Always true, so the marquee check passes whatever the real focus state.
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect)
    {
        // Only focus gains reach TextView; a loss is dropped so it cannot stop the marquee.
        if (focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus)
    {
        if (hasWindowFocus)
        {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

}
