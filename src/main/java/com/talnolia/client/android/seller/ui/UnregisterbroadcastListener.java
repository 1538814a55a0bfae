/*
 * Contract for an object that unregisters its broadcast receivers when asked.
 */
package com.talnolia.client.android.seller.ui;

/**
 * 注销广播的接口
 */
public interface UnregisterbroadcastListener {
	public void unRegister();
}
