/*
 * Sizes an image view from its drawable's own width-to-height proportion, with the space it may
 * fill optionally capped by a fraction of a chosen ancestor's size. The constructor reads a mode
 * bit set, an ancestor id and two ratios from styled attributes into final fields. onMeasure first
 * shrinks the available content width and height using that ancestor, then picks a mode: both bits
 * fit the drawable inside both limits, one bit derives the other side from it, and otherwise
 * default measurement applies.
 */
package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /* Behavior flags */
  private static final int WIDTH = 1;
  private static final int HEIGHT = 2;

  /* region Fields */
  private final boolean WIDTH_DRIVEN;
  private final boolean HEIGHT_DRIVEN;

  /**
   * Defaults to -1, meaning no ancestor lookup is done.
   */
  private final int PARENT_ID;

  private final double RATIO_WIDTH;
  private final double RATIO_HEIGHT;
  /* endregion */

  /* region Constructors */
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // The same attribute index is read twice, once for each bit, so a single mode value drives
    // both flags.
    WIDTH_DRIVEN = (a.getInt(0, 0) & WIDTH) == WIDTH;
    HEIGHT_DRIVEN = (a.getInt(0, 0) & HEIGHT) == HEIGHT;

    PARENT_ID = a.getResourceId(2, -1);

    // Both ratios default to 1, and with both at 1 onMeasure skips the ancestor cap entirely.
    RATIO_WIDTH = a.getFloat(3, 1);
    RATIO_HEIGHT = a.getFloat(1, 1);

    // The TypedArray is released once its values are copied into the final fields.
    a.recycle();
  }
  /* endregion */

  /* region Overrides */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int paddingWidth = getPaddingLeft() + getPaddingRight();
    int paddingHeight = getPaddingTop() + getPaddingBottom();

    // Content space available inside the padding; the ancestor cap and scaling below work on these
    // values.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    // The ancestor is only searched when an id is set and at least one ratio differs from 1.
    if ((PARENT_ID != -1) && ((RATIO_WIDTH != 1) || (RATIO_HEIGHT != 1)))
    {
      View ancestor = (getParent() instanceof View) ? (View)getParent() : null;

      // Climbs parent links until the id matches or a non-View parent ends the walk; only the
      // first match is used.
      while (ancestor != null)
      {
        if (ancestor.getId() == PARENT_ID)
        {
          ViewGroup.LayoutParams params = ancestor.getLayoutParams();

          if (params != null)
          {
            // A positive fixed layout width wins over the measured width, since MATCH_PARENT and
            // WRAP_CONTENT are negative; e.g. width 1000, ratio 0.5, padding 20 gives reducedWidth
            // 480.
            double parentWidth = ((params.width > 0) ? params.width : ancestor.getMeasuredWidth());
            double reducedWidth = ((parentWidth * RATIO_WIDTH) - paddingWidth);

            double parentHeight = ((params.height > 0) ? params.height : ancestor.getMeasuredHeight());
            double reducedHeight = ((parentHeight * RATIO_HEIGHT) - paddingHeight);

            // The cap can only lower the limit, and a non-positive reduced value is ignored.
            if ((reducedWidth > 0) && (maxWidth > reducedWidth))
              maxWidth = reducedWidth;

            if ((reducedHeight > 0) && (maxHeight > reducedHeight))
              maxHeight = reducedHeight;
          }

          break;
        }

        ancestor = (ancestor.getParent() instanceof View) ? (View)ancestor.getParent() : null;
      }
    }

    Drawable d = getDrawable();

    if (d != null)
    {
      if (WIDTH_DRIVEN && HEIGHT_DRIVEN)
      {
        double drawableWidth = d.getIntrinsicWidth();
        double drawableHeight = d.getIntrinsicHeight();

        // Drawables without an intrinsic size, such as solid colors returning -1, fall back to
        // default measurement.
        if ((drawableWidth <= 0) || (drawableHeight <= 0)) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }

        // The smaller scale keeps the image within both limits; e.g. limits 400x300 and drawable
        // 200x100 give scales 2 and 3, so content is 400x200, rounded by adding 0.5.
        double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));

        super.onMeasure(
          MeasureSpec.makeMeasureSpec(paddingWidth + (int)((drawableWidth * scale) + 0.5), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(paddingHeight + (int)((drawableHeight * scale) + 0.5), MeasureSpec.EXACTLY));

      } else if (WIDTH_DRIVEN) {
        double drawableWidth = d.getIntrinsicWidth();

        if (drawableWidth <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }

        double drawableHeight = d.getIntrinsicHeight();

        // Width keeps the parent's spec while height follows the drawable's proportion; e.g.
        // maxWidth 300 and a 600x400 drawable give height 200 plus padding.
        super.onMeasure(
          widthMeasureSpec,
          MeasureSpec.makeMeasureSpec(paddingHeight + (int)(((maxWidth * drawableHeight) / drawableWidth) + 0.5), MeasureSpec.EXACTLY));

      } else if (HEIGHT_DRIVEN) {
        double drawableHeight = d.getIntrinsicHeight();

        if (drawableHeight <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }

        double drawableWidth = d.getIntrinsicWidth();

        // Mirror of the width-driven case: height keeps its spec and width is maxHeight times the
        // drawable's width over its height.
        super.onMeasure(
          MeasureSpec.makeMeasureSpec(paddingWidth + (int)(((maxHeight * drawableWidth) / drawableHeight) + 0.5), MeasureSpec.EXACTLY),
          heightMeasureSpec);

      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
  /* endregion */
}
