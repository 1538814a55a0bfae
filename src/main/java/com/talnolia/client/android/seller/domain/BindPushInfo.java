/*
 * Plain holder for a push binding: a staff id, a push channel id and an app value, each read and
 * set with no checks.
 */
package com.talnolia.client.android.seller.domain;

public class BindPushInfo {

	private String staffId;
	private String channelId;
	private String baiduApp;

	public String getStaffId() {
		return staffId;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getBaiduApp() {
		return baiduApp;
	}

	public void setBaiduApp(String baiduApp) {
		this.baiduApp = baiduApp;
	}
}
