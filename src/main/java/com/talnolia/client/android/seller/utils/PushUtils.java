/*
 * Reads a String meta-data value from this app's own manifest application entry.
 */
package com.talnolia.client.android.seller.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PushUtils {

	/**
	 * 读取清单中application的meta-data值，如推送的api_key
	 */
	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// metaData is null when the application has no meta-data entries.
			if (ai.metaData != null) {
				// Returns null when the key is absent, and also when the value was not stored as a
				// String, for example a purely numeric value that Android keeps as an int.
				return ai.metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogHelper.e("PushUtils", e.getMessage(), e);
		}
		return null;
	}
}
