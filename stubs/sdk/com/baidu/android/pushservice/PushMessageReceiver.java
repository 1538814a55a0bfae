// Stand-in for the push SDK's PushMessageReceiver: turns PushManager's broadcasts into onBind and onMessage.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String event = intent.getStringExtra(PushManager.EXTRA_EVENT);
		if (PushManager.EVENT_BIND.equals(event)) {
			onBind(context, intent.getIntExtra("errorCode", 1),
					intent.getStringExtra("appid"), intent.getStringExtra("userId"),
					intent.getStringExtra("channelId"), intent.getStringExtra("requestId"));
		} else if (PushManager.EVENT_MESSAGE.equals(event)) {
			onMessage(context, intent.getStringExtra("message"), null);
		}
	}

	/** errorCode为0表示绑定成功 */
	public abstract void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);
}
