/*
 * Push receiver. A successful bind stores the staff id and channel id through ApplicationContext
 * and broadcasts ACTION_BIND_FINISH_RECEIVE with the channel id. Each pushed message is broadcast
 * as ACTION_NEED_FIND_NEWORDER_RECEIVE so new orders are looked up.
 */
package com.talnolia.client.android.seller.service;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.domain.User;

/**
 * 推送服务的接收者：绑定成功时保存绑定信息并通知主页面，收到消息时通知订单服务查询新订单.
 */
public class SellerPushMessageReceiver extends PushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// A failed bind (a non-zero code) stores and broadcasts nothing.
		if (errorCode != 0) {
			return;
		}
		// Before login there is no user, and the staff id is stored as an empty string.
		User user = ApplicationContext.mApplicationContext.getUserInfo();
		ApplicationContext.mApplicationContext.setBindPushInfo(
				user == null ? "" : user.getStaffId(), channelId, Constant.BAIDU_APP);
		Intent intent = new Intent(Constant.ACTION_BIND_FINISH_RECEIVE);
		intent.putExtra("channelId", channelId);
		context.sendBroadcast(intent);
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		// Only the message text is forwarded. customContentString is not used.
		Intent intent = new Intent(Constant.ACTION_NEED_FIND_NEWORDER_RECEIVE);
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}
}
