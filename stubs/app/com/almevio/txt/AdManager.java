/*
 * Stand-in for the ad service, which is not rebuilt: it loads and shows no ad. The screens' ad
 * container stays empty and gone, as the layout declares it.
 */
package com.almevio.txt;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Shows no ad; container may be null. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void resume() {
    }
}
