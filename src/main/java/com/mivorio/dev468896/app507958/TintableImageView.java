/*
 * Shows an ImageView whose image is recolored from a tint color state list read from its XML
 * attributes. The tint is applied as a color filter when the view is built, and again whenever the
 * drawable state changes.
 */
package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Reads index 0 of the TintableImageView styleable. A resource id is resolved through
     * AppCompatResources so that color selector resources load. Otherwise, a color value written
     * directly is read. If a resource is not found, tintList may stay null, and the image is left
     * untinted.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {

        if (context != null) {
            try {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int resourceId = array.getResourceId(0, 0);
                tintList = resourceId !=0 ? AppCompatResources.getColorStateList(context, resourceId) : array.getColorStateList(0);
                array.recycle();
                applyTint();
            }
            catch(Resources.NotFoundException e) {
                // missing tint resource: leave the image untinted
            }
        }
    }

    /**
     * Picks the color for the current drawable state, using DEFAULT_COLOR when the list has no
     * match. SRC_IN keeps the image's alpha and replaces its color.
     */
    private void applyTint() {
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), DEFAULT_COLOR), tintMode);
    }

    /**
     * Only stateful lists need a new tint here; a single-color list gives the same color in every
     * state.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if( tintList !=null && tintList.isStateful())
            applyTint();
    }

    private static final int DEFAULT_COLOR = 0;
}
