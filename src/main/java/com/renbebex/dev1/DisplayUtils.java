/*
 * Reads screen facts from the context's current resources, so each answer follows the
 * configuration in effect at call time; both methods are static and keep no state.
 */
package com.renbebex.dev1;

import android.content.Context;

/**
 * Screen facts the layout code asks for: whether the device is a tablet, and the display width.
 */
public class DisplayUtils {

    // A tablet has a smallest screen width of at least 600dp.
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // The display width in pixels.
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
