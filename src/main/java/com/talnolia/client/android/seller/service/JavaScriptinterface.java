/*
 * Exposes loginSuccess to WebView JavaScript and passes its five strings unchanged to
 * MainActivity. The constructor casts the context, so it must be a MainActivity or the cast
 * throws.
 */
package com.talnolia.client.android.seller.service;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.talnolia.client.android.seller.ui.MainActivity;

public class JavaScriptinterface {
	private MainActivity mainActivity;
	public JavaScriptinterface(Context c) {
		mainActivity = (MainActivity) c;
	}
	
	@JavascriptInterface
	public void loginSuccess(String staff_id, String agent_id,String real_name,String login_name,String password) {
		mainActivity.loginSuccess(staff_id, agent_id, real_name, login_name, password);
	}
}
