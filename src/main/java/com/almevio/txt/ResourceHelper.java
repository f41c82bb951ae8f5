package com.almevio.txt;

import android.content.Context;

/**
 * The app's own label, used when a screen has nothing better to name (the share text).
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /** The string id of the application label, 0 when the label is a literal. */
    public static int getCategoryId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string id's text when id is positive, else the application label; never null. */
    public static String getCategoryTitle(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }

        CharSequence label = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        return label == null ? "" : label.toString();
    }
}
