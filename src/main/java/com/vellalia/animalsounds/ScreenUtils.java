/*
 * Reads the current configuration and display metrics from the context's resources; both methods
 * are static and keep no state, and the private constructor stops instances.
 */
package com.vellalia.animalsounds;

import android.content.Context;

/**
 * Facts about the screen that the layout managers size their columns by.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Returns whether the screen is a large one, at least 600 dp wide at its smallest.
     */
    static boolean isTablet(Context context) {
        // The smallest width does not change with orientation, so a phone in landscape still
        // counts as small.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Returns the width of the screen in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
