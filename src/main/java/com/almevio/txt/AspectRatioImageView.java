package com.almevio.txt;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic ratio, optionally capped by the size
 * of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Amount of control over aspect ratio:
        int intAmount = a.getInt(R.styleable.AspectRatioImageView_ariv_fit, 0);
        // Bit 1 of the amount attribute locks width to the image ratio; bit 2 locks height; 3 sets
        // both.
        fitWidth = (intAmount & 1) == 1;   // Bitwise AND: 01 & 01 = 01, 10 & 01 = 00
        fitHeight = (intAmount & 2) == 2;  // Bitwise AND: 01 & 10 = 00, 10 & 10 = 10

        // We may want to watch the size or scale of a different view:
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_ariv_parentViewId, -1);
        // and allow this view to scale with the same size ratio:
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_widthRatio, 1);
        // Ratios default to 1, and the ancestor lookup below is skipped when both stay 1 even if
        // an id is set.
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ariv_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // Available content size excludes padding, which is added back once the image is scaled.
        double wSpecDouble = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double hSpecDouble = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // Do we need to watch a parent view?
        if ((parentViewId != -1) && (widthRatio != 1 || heightRatio != 1)){
            double specDouble;
            // get parent view and its bounds
            ViewParent parentViewParent = getParent();
            // Traverse up the tree to find the parent view with the right id:
            while (true){
                // Walks ancestors until one has the wanted id; reaching the root without a match
                // (no parent, or the window's, which is no View) leaves the spec sizes unchanged.
                if (!(parentViewParent instanceof View)) {
                    break;
                }
                View parentView = (View) parentViewParent;
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    // Fixed sizes are taken from the layout params, others from the measured size
                    if (lp != null)
                    {
                        // Derived from "current" parent dimensions:
                        specDouble = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
                        // Example: ancestor 400 wide, ratio 0.5, padding 20 gives a cap of
                        // 400*0.5-20 = 180.
                        specDouble *= widthRatio;
                        specDouble -= hPadding;
                        // The cap only shrinks the size, and a non-positive cap (ancestor not yet
                        // measured) is ignored.
                        wSpecDouble = specDouble > 0 && wSpecDouble > specDouble ? specDouble : wSpecDouble;

                        specDouble = lp.height > 0 ? lp.height : parentView.getMeasuredHeight();
                        specDouble *= heightRatio;
                        specDouble -= vPadding;
                        hSpecDouble = specDouble > 0 && hSpecDouble > specDouble ? specDouble : hSpecDouble;
                    }
                    break;
                }
                parentViewParent = parentView.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            double imageW, imageH, imageRatio;
            // Keep intrinsic ratio?
            if (fitWidth && fitHeight) {
                imageW = d.getIntrinsicWidth();
                imageH = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall through to the plain
                // measurement.
                if (imageW > 0 && imageH > 0) {
                    // Scale image to the allowed width/height:
                    imageRatio = Math.min(Math.abs(wSpecDouble / imageW), Math.abs(hSpecDouble / imageH));
                    imageW = (imageW * imageRatio) + hPadding;
                    imageH = (imageH * imageRatio) + vPadding;
                    // Round to nearest, because casting a double to int truncates
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imageW + 0.5),  MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (imageH + 0.5), MeasureSpec.EXACTLY));
                    return;
                }

            }
            else if (fitWidth){
                // Height depends on width:
                imageW = d.getIntrinsicWidth();
                if (imageW > 0) {
                    // Height follows width; e.g. width 300 with a 200x100 image gives 150 plus
                    // vertical padding.
                    int measW = (int) (0.5 + wSpecDouble * d.getIntrinsicHeight() / imageW) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measW, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (fitHeight) {
                // Width depends on height:
                imageH = d.getIntrinsicHeight();
                if (imageH > 0) {
                    // Width follows height by the same rule, with horizontal padding added.
                    int measH = (int) (0.5 + hSpecDouble * d.getIntrinsicWidth() / imageH) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measH, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }

        // Default to measurements passed into this View:
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Fall back to the measurements passed in:
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
