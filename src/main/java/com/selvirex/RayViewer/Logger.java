/*
 * Wraps Android logging and drops messages below a minimum level. configure sets that level to
 * DEBUG for debuggable builds and INFO otherwise, so debug calls are silent in release builds.
 */
package com.selvirex.RayViewer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

final public class Logger {

	/**
	 * Defaults to DEBUG, so messages logged before configure runs still appear.
	 */
	private static int logLevel = android.util.Log.DEBUG;
	private static final String  TAG = "streamer-debug";

	public static void configure(Context context) {
		String logTag = context.getPackageName();

		try {
			int flags = context.getApplicationInfo().flags;
			boolean isDebuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			debug("streamer-debug", "isDebuggable = " + isDebuggable);
			logLevel = isDebuggable ? Log.DEBUG : Log.INFO;

			Log.d(TAG, "Configuring Logger. Minimum log level is " + Logger.logLevel);
		}
		catch (Exception ex) {
			// On any failure the previous level stays in place, and the error is logged with the
			// package name as its tag.
			android.util.Log.e(logTag, "Error configuring logger", ex);
		}
	}
	
	public static void debug(String message){ 
		Logger.debug(TAG, message); 
	}
	
	public static void debug(String tag, String message){
		if (Logger.logLevel <= Log.DEBUG) Log.d(tag, message);
	}
	
	public static void warn(String message){ 
		Logger.warn(TAG, message); 
	}
	
	public static void warn(String tag, String message){
		if (Logger.logLevel <= Log.WARN) Log.w(tag, message);
	}
	
	public static void info(String tag, String message){
		if (Logger.logLevel <= Log.INFO) Log.i(tag, message);
	}

}
