package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** RecyclerView that detaches its adapter when the view is detached from the window.
  */
public class DetachingRecyclerView
    extends RecyclerView
{
    public DetachingRecyclerView(Context context) { super(context); }
    public DetachingRecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /** Implementation of onDetachedFromWindow to ensure that the adapter gets detached
      * when this view is detached from the window.
      */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; afterwards the view has no
        // adapter, so one must be set again if it is reattached.
        swapAdapter(null, true);
    }
}
