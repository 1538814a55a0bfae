/*
 * Serializable holder for a new release, so it can travel as an Intent extra.
 * NotificationUpdateActivity reads it under "updateInfo" and uses all three fields.
 */
package com.talnolia.client.android.seller.domain;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

	/**
	 * Fixed, so a serialized copy read back by the same class keeps matching.
	 */
	private static final long serialVersionUID = 1L;

	private String versionName;
	private String description;
	private String apkUrl;

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}
}
