package com.selvirex.RayViewer;

/**
 * Times the native benchmark once at class load. A best time under 70 ms marks a fast device.
 */
public class Benchmarking {
	private static final boolean FAST_DEVICE;
	static {
		long time = Long.MAX_VALUE;
		for (int i=0; i < 10; ++i) {
		 	time = Math.min(time, benchmark());
		}
		Logger.info("Benchmarking", "time=" + time + " ms");
		FAST_DEVICE = time < 70;
	}
	public static native long benchmark();
	public static boolean isFastDevice() {return Benchmarking.FAST_DEVICE;}
}
