package com.selvirex.RayViewer;

import android.util.DisplayMetrics;

public final class DisplayUtils2 {
    private static double diagonal = 0.0D;

    // Whether the screen diagonal is at least 7 inches; the diagonal is computed once.
    public static Boolean isLargeScreen(DisplayMetrics dm) {
        // Zero means not yet computed. The metrics from the first call are cached and used for all
        // later calls.
        if (diagonal == 0.0D) {
            double d1 = Math.pow(dm.widthPixels / dm.xdpi, 2.0D);
            double d2 = Math.pow(dm.heightPixels / dm.ydpi, 2.0D);
            diagonal = Math.sqrt(d1 + d2);
        }
        if (diagonal >= 7.0D) {
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }
}
