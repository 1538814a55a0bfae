/*
 * Holder for a single role name with no checks.
 */
package com.talnolia.client.android.seller.domain;

public class Role {

	private String roleName;

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
