package com.almevio.txt;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar and of the controls, read from the theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme gives attr (a theme overlay for toolbar_theme), or 0 if unset. */
    public static int getAttributeResourceId(Context ctx, int attr) {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attr });

        try {
            return a.getResourceId(0, 0);
        }
        finally {
            a.recycle();
        }
    }

    /** The toolbar's background colour: colorPrimary seen through the overlay themeResId. */
    public static int getThemeColor(Context ctx, int themeResId) {
        return getAttributeColor(new ContextThemeWrapper(ctx, themeResId), R.attr.colorPrimary);
    }

    /** White on a dark colour, dark grey (87% black) on a light one. */
    public static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) < 0.5 ? 0xFFFFFFFF : 0xDE000000;
    }

    /** Half-way between primaryColor and themeColor: the "off" colour of shuffle and repeat. */
    public static int getSecondaryColor(int themeColor, int primaryColor) {
        return ColorUtils.blendARGB(primaryColor, themeColor, 0.5f);
    }

    /** The colour the theme gives attr, or 0 if unset. */
    public static int getAttributeColor(Context ctx, int attr) {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attr });

        try {
            return a.getColor(0, 0);
        }
        finally {
            a.recycle();
        }
    }
}
