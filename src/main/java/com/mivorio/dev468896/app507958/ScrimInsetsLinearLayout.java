/*
 * A LinearLayout that paints a scrim drawable over the system-window inset bands at its edges. The
 * drawable comes from XML attributes. Drawing stays off until fitSystemWindows stores the insets.
 * Each draw then paints the same drawable into four strips: top, bottom, left and right. The
 * callback is attached only while the view is in a window.
 */
package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private Rect systemInsets;

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // Reads the ScrimInsetsFrameLayout styleable; index 0 is the scrim drawable, which may be
        // absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(0);

        a.recycle();

        // Drawing stays off until insets arrive, because draw has nothing to paint before then.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Children draw first, so the scrim covers them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (systemInsets != null && scrimDrawable != null)
        {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // The side strips span only from the bottom of the top inset to the top of the bottom
            // inset, so the corners are not painted twice; with top 63 and bottom 126 on a
            // 1920-high view, that span is 63 to 1794.
            scrimBounds.set(0, systemInsets.top, systemInsets.left,
                    height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - systemInsets.right, systemInsets.top,
                    width, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets)
    {
        systemInsets = new Rect(insets);
        // Drawing is turned on only if a scrim exists, and a redraw is posted for the next
        // animation frame.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true marks the insets as consumed, so they are not passed on to the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (scrimDrawable != null)
        {
            // Lets an animated or changing drawable invalidate this view; the callback is cleared
            // on detach so the drawable does not hold the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback)
    {
        insetsCallback = callback;
    }

    public static interface InsetsCallback
    {
    }
}
