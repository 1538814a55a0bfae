/*
 * Contract for a page backed by a WebView: report whether it can go back, and step back one page.
 */
package com.talnolia.client.android.seller.ui;

/**
 * 固定页面用的
 */
public interface GoBackListener {
	public boolean webviewCanGoBack();

	public void webviewGoBack();
}
