/*
 * Measures AspectRatioImageView under Robolectric. Every test builds the view from attributes with
 * a 200 x 100 bitmap, so the image ratio is 2:1. It then calls measure with chosen specs and
 * checks the measured size for each ariv_fit value, for padding and for the cap taken from a named
 * ancestor.
 */
package com.almevio.txt;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * One activity per test instance supplies the context and, in the last test, the window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the given fit bits showing a 200 x 100 image. */
    private AspectRatioImageView view(String fit, String... more) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_fit, fit);
        // more holds pairs: an attribute id as a decimal string, then its value.
        for (int i = 0; i < more.length; i += 2) {
            attrs.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs.build());
        v.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return v;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void fitWidthTakesHeightFromTheImageRatio() {
        AspectRatioImageView v = view("1");
        v.setPadding(0, 5, 0, 5);
        v.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, v.getMeasuredWidth());
        // 300 wide gives a 150-high image, plus 5 + 5 padding, 160.
        assertEquals(160, v.getMeasuredHeight());
    }

    @Test
    public void fitHeightTakesWidthFromTheImageRatio() {
        AspectRatioImageView v = view("2");
        v.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(50));
        // 50 high gives a 100-wide image at 2:1.
        assertEquals(100, v.getMeasuredWidth());
        assertEquals(50, v.getMeasuredHeight());
    }

    @Test
    public void fitBothScalesIntoTheSmallerSide() {
        AspectRatioImageView v = view("3");
        v.measure(exactly(300), exactly(300));
        // In a 300 x 300 box the 2:1 image is bounded by width: 300 x 150.
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void namedAncestorCapsTheSize() {
        int parentId = android.R.id.list;
        // The cap is read from the outer layout, two levels up, at half of its 400-wide layout
        // params.
        AspectRatioImageView v = view("3",
                String.valueOf(R.attr.ariv_parentViewId), "@android:id/list",
                String.valueOf(R.attr.ariv_widthRatio), "0.5");
        v.setPadding(10, 0, 10, 0);
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(parentId);
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        FrameLayout inner = new FrameLayout(activity);
        outer.addView(inner);
        inner.addView(v);
        v.measure(exactly(1000), exactly(1000));
        // cap: 400 * 0.5 - 20 = 180 wide, so the image is 180 x 90 plus padding
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(90, v.getMeasuredHeight());

        // in a window where no ancestor has the id, the walk ends at the root and nothing is capped
        inner.removeView(v);
        activity.setContentView(v);
        v.measure(exactly(1000), exactly(1000));
        // Uncapped, width 1000 less 20 padding is 980, so the image is 490 high.
        assertEquals(1000, v.getMeasuredWidth());
        assertEquals(490, v.getMeasuredHeight());
    }

    @Test
    public void noFitKeepsTheSpec() {
        AspectRatioImageView v = view("0");
        v.measure(exactly(300), exactly(40));
        // With fit 0 both exact specs are kept although the image is 2:1.
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(40, v.getMeasuredHeight());
    }
}
