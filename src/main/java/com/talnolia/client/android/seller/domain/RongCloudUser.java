/*
 * Plain holder for an IM user: a token, the user id, a display name and a portrait URI, each read
 * and set through accessors with no checks.
 */
package com.talnolia.client.android.seller.domain;

public class RongCloudUser {

	private String token;
	private String userId;
	private String userName;
	private String portraitUri;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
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

	public String getPortraitUri() {
		return portraitUri;
	}

	public void setPortraitUri(String portraitUri) {
		this.portraitUri = portraitUri;
	}
}
