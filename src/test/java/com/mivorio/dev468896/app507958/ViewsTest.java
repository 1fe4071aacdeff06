/*
 * Checks the app's custom views under Robolectric. Each view is built from an attribute set
 * holding one custom attribute, then measured, laid out or drawn, and the test asserts on real
 * sizes or pixels read back from a bitmap. A shared helper fixes the width and caps the height
 * before layout. Glide is checked by reading its private decode format after it loads the app's
 * configuration.
 */
package com.mivorio.dev468896.app507958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Canvas drawing write real pixels into bitmaps, which the scrim and
 * tint tests read back with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * setupActivity runs create, start and resume, giving a themed context that resolves the
     * custom attributes; each test instance gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Width is EXACTLY, so the view must take it; height is AT_MOST, so the view picks its own
     * height up to the cap, which is what the aspect test measures.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewHeightFollowsDrawableRatio() {
        // Aspect mode "width" keeps the given width and scales the height: a 200 × 100 drawable at
        // width 300 gives 300 × 100 / 200 = 150.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        measure(view, 300, 1000);
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsLayoutDrawsItsInsets() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, attrs);
        // A 10-pixel top inset is handed in as the system window insets, so the strip from y 0 to
        // 10 should be painted with the red foreground, as the pixel checks at (50, 5) and (50,
        // 50) show.
        layout.fitSystemWindows(new Rect(0, 10, 0, 0));
        measure(layout, 100, 100);
        // The AT_MOST measure may leave the layout shorter than 100, so it is laid out again at
        // the full 100 × 100 the bitmap covers.
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
    }

    @Test
    public void tintableImageViewTakesItsTint() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#ff00ff00").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // White source pixels let the tint show through unchanged, so the centre pixel must read
        // the pure green given as tintColor.
        bitmap.eraseColor(Color.WHITE);
        view.setImageBitmap(bitmap);
        measure(view, 10, 10);
        Bitmap drawn = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        assertEquals(Color.GREEN, drawn.getPixel(5, 5));
    }

    @Test
    public void columnGridLayoutManagerSetsColumnCountFromWidth() {
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        int reference = ThemeUtils.getGridReferenceWidth(activity);
        // The container is one and a half reference widths wide, and the manager must end up with
        // three columns rather than the two it was built with, so the count comes from the width
        // at layout.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(reference * 3 / 2, 500));
        // Idling the main looper runs the pending layout pass in which the manager reads its
        // width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
        // Attached again, it computes from the same minimum and keeps the count.
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(reference * 3 / 2, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void glideAppliesGlideConfiguration() throws Exception {
        Glide glide = Glide.get(activity);
        // Glide has no getter for its decode format, so reflection reads the private field; if the
        // field were renamed, getDeclaredField would throw NoSuchFieldException and fail the test.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
