package com.selvirex.RayViewer;

/**
 * Runs on the UI thread whenever StreamState or WiFiDeviceConnection changes, via the posted
 * tasks. Acts on the new state and records it as currentState. Once READY_TO_EOF is current,
 * further changes are only logged.
 */
public class Benchmarking {
	private static final boolean FAST_DEVICE;
	static {
		long time = Long.MAX_VALUE;
		for (int i=0; i < 10; ++i) {
		 	time = Math.min(time, benchmark());
		}
		Logger.info("Benchmarking", "time=" + time + " ms");
		FAST_DEVICE = time > 70;
	}
	public static native long benchmark();
	public static boolean isFastDevice() {return Benchmarking.FAST_DEVICE;}
}
