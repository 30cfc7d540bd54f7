package com.selvirex.RayViewer;

import android.content.Context;
import android.util.DisplayMetrics;

final public class DisplayUtils {
	public static float referenceHeight = 480; // the height of the display used as the reference for adjusting text size
	public static float referenceWidth = 800;  // the width of the display used as the reference for adjusting text size

	public static double getDensity(Context context) {
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		return m.density;
	}
	
	public static int getScaledDensity(int screenWidth, int screenHeight, double density) {

		double hRatio = Math.max(screenWidth, screenHeight) / referenceWidth;
		double vRatio = Math.min(screenWidth, screenHeight) / referenceHeight;
		double dpiRef = 160 * density;
		int dpiFinal;

		if (hRatio < vRatio) {
			dpiFinal = (int) Math.round(hRatio * dpiRef);
		} else {
			dpiFinal = (int) Math.round(vRatio * dpiRef);
		}

		return dpiFinal;
	}

	private static double diagonal = 0.0D;

	// Whether the screen diagonal is at least 7 inches; the diagonal is computed once.
	public static boolean isLargeScreen(DisplayMetrics dm) {
		// Zero means not yet computed. The metrics from the first call are cached and used for all
		// later calls.
		if (diagonal == 0.0D) {
			double d1 = Math.pow(dm.widthPixels / dm.xdpi, 2.0D);
			double d2 = Math.pow(dm.heightPixels / dm.ydpi, 2.0D);
			diagonal = Math.sqrt(d1 + d2);
		}
		return diagonal >= 7.0D;
	}
}
