/*
 * Debug log wrapper over android.util.Log for the player classes. d(msg) logs under a default tag
 * and accepts null, which it writes as the text "null".
 */
package com.sg.evraren.debug;

public final class Log {

	private static final String TAG = "debug";

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
