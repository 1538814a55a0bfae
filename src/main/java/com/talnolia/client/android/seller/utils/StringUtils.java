package com.talnolia.client.android.seller.utils;

public class StringUtils {

	/**
	 * check String is empty or "null"
	 */
	public static boolean isEmpty(CharSequence str) {
        // The literal text "null" counts as empty; whitespace-only strings do not.
        if (str == null || str.toString().length() == 0 || "null".equals(str))
            return true;
        else
            return false;
    }
}
