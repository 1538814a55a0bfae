/*
 * Single instance that makes a fresh random UUID on each call with the dashes removed. That gives
 * 32 hex characters, the width of the varchar(32) _id in DBOpenHelper.
 */
package com.talnolia.client.android.seller.utils;

import java.util.UUID;

public class UID {

	private static UID instance = new UID();

	private UID() {
	}

	public static UID getInstanse() {
		return instance;
	}

	/**
	 * 生成新的唯一ID
	 */
	public String getUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
