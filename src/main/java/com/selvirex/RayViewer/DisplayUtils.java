package com.selvirex.RayViewer;

import android.content.Context;
import android.util.DisplayMetrics;

final public class DisplayUtils {
	public static float referenceHeight = 480; // the height of the display used as the reference for adjusting text size
	public static float referenceWidth = 800;  // the width of the display used as the reference for adjusting text size

	public static double getDensity(Context context) {
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		return (double) m.density;
	}
	
	public static int getScaledPixelSize(int screenWidth, int screenHeight, double density) {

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
}
