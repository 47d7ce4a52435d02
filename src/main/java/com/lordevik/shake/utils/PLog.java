package com.lordevik.shake.utils;

import android.util.Log;

/**
 * Log facade. A null message is logged as "null" (android.util.Log rejects null).
 */
public class PLog {

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
