/*
 * Plain holder whose fields match the columns of the db_user_info table that DBOpenHelper creates:
 * _id, userid, username, portrait and status.
 */
package com.talnolia.client.android.seller.domain;

public class RongLocalUser {

	private String id;
	private String userId;
	private String userName;
	private String portrait;
	private String status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
