/*
 * Thin wrappers over android.util.Log that pass the message through String.valueOf, so a null
 * message is logged as the text "null" rather than reaching Log as null.
 */
package com.talnolia.client.android.seller.utils;

import android.util.Log;

public class LogHelper {

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
