/*
 * Forwards messages to android.util.Log at debug, info and error level, tag unchanged.
 */
package ru.quaralix.common;

import android.util.Log;

public class GhLogger {
	public static void addLogString(String tag, String s) {
		Log.d(tag, s);
	}

	public static void log(String tag, String s) {
		Log.i(tag, s);
	}

	public static void log2(String tag, String s) {
		Log.e(tag, s);
	}
}
