/*
 * Reads screen facts from the device's resources and configuration for the column grid layout
 * manager.
 */
package com.fenrorio.tiengmuadengu;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that the track grid's layout manager needs.
 */
final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * True for a large or xlarge screen layout.
     */
    static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits. The size constants rise from small through normal and
        // large to xlarge, so the comparison accepts both large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width, in pixels, that the grid's columns take together on a phone-sized screen.
     */
    static int getColumnWidth(Context context) {
        // The dimension is converted to whole pixels for the current screen density.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_columns_width);
    }
}
