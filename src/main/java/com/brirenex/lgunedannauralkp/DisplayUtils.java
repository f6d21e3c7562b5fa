/*
 * Static helpers that read the current Configuration and DisplayMetrics; together, the tablet test
 * and the upright screen width let a caller choose how many grid columns fit.
 */
package com.brirenex.lgunedannauralkp;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts used to pick a grid's column count.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * A tablet is a screen whose smallest width is 600 dp or more.
     */
    public static boolean isTablet(final Context context) {
        // Example: a 411 dp-wide phone is not a tablet, while a 600 dp screen is.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width held upright: its smaller side, in pixels.
     */
    public static int getScreenWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 1080×1920 in portrait and 1920×1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
