/*
 * Static helpers that read screen facts from a Context's resources and its display metrics.
 */
package com.valmeto.myapp;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {
    public static boolean isLargeScreen(final Context context) {
        // The mask keeps only the size class bits, so LARGE and XLARGE both count as large and
        // SMALL or NORMAL do not.
        return (context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // in pixels, as View.getWidth()
    public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
