/*
 * Reads screen facts from a Context's resources on each call; nothing is cached.
 */
package com.brivoro.SongOffline2NE1;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * True for a large or extra-large screen.
     */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits. LARGE and XLARGE are the values at or above LARGE, so
        // NORMAL or SMALL gives false.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
