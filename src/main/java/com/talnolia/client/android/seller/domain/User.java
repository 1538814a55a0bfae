/*
 * Plain holder for the signed-in seller: login name, real name, staff id and password, all kept as
 * plain strings. SellerPushMessageReceiver reads only the staff id.
 */
package com.talnolia.client.android.seller.domain;

public class User {

	private String loginName;
	private String realName;
	private String staffId;
	private String password;

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getStaffId() {
		return staffId;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
