/*
 * Logs the user in again with the saved login name and password, or broadcasts an unlogin action
 * when it cannot. One shared instance holds a context and a handler built from it. process()
 * builds the request parameters and starts an AccessNetworkAsync login with that handler. The
 * handler answers success with a navigation broadcast and errors with the same unlogin broadcast
 * that reLogin sends.
 */
package com.talnolia.client.android.seller.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.talnolia.client.android.seller.async.AccessNetworkAsync;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.domain.BindPushInfo;
import com.talnolia.client.android.seller.domain.User;
import com.talnolia.client.android.seller.service.ApplicationContext;
import com.talnolia.client.android.seller.service.BaseHandler;

import java.util.HashMap;

public class ProcessUnLoginUtil {
	
	private Context mContext;
	private Handler loginHandler;
	
	private static ProcessUnLoginUtil processUnLoginUtil;
	
	private ProcessUnLoginUtil () {
		
	}
	
	private ProcessUnLoginUtil (Context context) { 
		this.mContext	= context;
		initHandler();
	}
	
	/**
	 * Only the context from the first call is kept, and later calls return the same instance
	 * whatever context they pass.
	 */
	public static ProcessUnLoginUtil getInstance(Context context) {
		if(processUnLoginUtil == null) {
			synchronized (ProcessUnLoginUtil.class) {
				if(processUnLoginUtil == null) {
					processUnLoginUtil = new ProcessUnLoginUtil(context);
				}
			}
		}
		return processUnLoginUtil;
	}
	
	private void initHandler() {
		loginHandler = new BaseHandler(mContext) {
			@Override
			public void processSuccessData(Message msg) {
				Intent intent = new Intent();
	    		intent.setAction(Constant.ACTION_TO_NAV);
	    		mContext.sendBroadcast(intent);
			}
			
			@Override
			public void processError() {
				reLogin();
			}
		};
	}
	
	/**
	 * 从新登录操作
	 */
	public void process() {
		BindPushInfo bindPushInfo = ApplicationContext.mApplicationContext.getBindPushInfo();
		HashMap<String,String> params = new HashMap<String,String>();
		// The push channel parameters are added only when push binding info exists, and login goes
		// ahead without them otherwise.
		if(bindPushInfo != null) {
			String channelId  = bindPushInfo.getChannelId();
			params.put("baiduPush.channel_id", channelId);//设置channelId
			params.put("baiduPush.baidu_app", Constant.BAIDU_APP);
		}
		
		User user = ApplicationContext.mApplicationContext.getUserInfo();
		if(user == null) {
			reLogin();
		} else {
			String login_name = user.getLoginName();
			String password = user.getPassword();
			// StringUtils.isEmpty also treats the text "null" as empty, so such a name or password
			// leads to reLogin instead of a request.
			if(!StringUtils.isEmpty(login_name) && !StringUtils.isEmpty(password)) {
				params.put("login_name", login_name);
				params.put("password", password);
				AccessNetworkAsync accessNetworkAsyn = 
						new AccessNetworkAsync(mContext, params, Constant.URL_LOGIN,false);
				accessNetworkAsyn.execute(loginHandler);
			} else {
				reLogin();
			}
		}
		
	}
	
	private void reLogin() {
		Intent intent = new Intent();
    	intent.setAction(Constant.ACTION_UNLOGIN);
    	mContext.sendBroadcast(intent);
	}
	
	

}
