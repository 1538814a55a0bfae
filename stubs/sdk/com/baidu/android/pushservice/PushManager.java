// Stand-in for the push SDK's PushManager: binds with a channel id kept in SharedPreferences and delivers pushed messages to the app's receiver.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Random;

/**
 * 发给应用PushMessageReceiver的广播：action为ACTION_RECEIVE，只发往本应用.
 */
public class PushManager {
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	static final String EXTRA_EVENT = "event";
	static final String EVENT_BIND = "bind";
	static final String EVENT_MESSAGE = "message";

	private static final Random RANDOM = new Random();

	/** 绑定：第一次绑定时生成channelId，以后沿用；apiKey为空时绑定失败(errorCode 1) */
	public static void startWork(Context context, int loginType, String apiKey) {
		// Binding here is done locally: the ids come from a random generator and the result is
		// broadcast at once, whereas the real push SDK registers with its push service.
		Intent intent = receiverIntent(context, EVENT_BIND).putExtra("requestId", newId());
		if (TextUtils.isEmpty(apiKey)) {
			context.sendBroadcast(intent.putExtra("errorCode", 1));
			return;
		}
		SharedPreferences sp = prefs(context);
		if (sp.getString("channelId", null) == null) {
			sp.edit().putString("channelId", newId()).putString("userId", newId()).commit();
		}
		sp.edit().putBoolean("working", true).commit();
		context.sendBroadcast(intent.putExtra("errorCode", 0).putExtra("appid", apiKey)
				.putExtra("userId", sp.getString("userId", null))
				.putExtra("channelId", sp.getString("channelId", null)));
	}

	/** 停止推送，不再投递消息 */
	public static void stopWork(Context context) {
		prefs(context).edit().putBoolean("working", false).commit();
	}

	/** 恢复已绑定的推送 */
	public static void resumeWork(Context context) {
		SharedPreferences sp = prefs(context);
		if (sp.getString("channelId", null) != null) {
			sp.edit().putBoolean("working", true).commit();
		}
	}

	/** 服务器端入口：向应用推送一条消息；未绑定或已停止时返回false */
	public static boolean pushMessage(Context context, String message) {
		if (!prefs(context).getBoolean("working", false)) {
			return false;
		}
		context.sendBroadcast(receiverIntent(context, EVENT_MESSAGE).putExtra("message", message));
		return true;
	}

	private static Intent receiverIntent(Context context, String event) {
		return new Intent(ACTION_RECEIVE).setPackage(context.getPackageName())
				.putExtra(EXTRA_EVENT, event);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
	}

	private static String newId() {
		return String.valueOf(RANDOM.nextLong() >>> 1);
	}
}
