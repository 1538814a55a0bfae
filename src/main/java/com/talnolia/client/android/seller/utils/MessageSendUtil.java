package com.talnolia.client.android.seller.utils;

import android.os.Handler;
import android.os.Message;

public class MessageSendUtil {
	/**
	 * 发送异步任务返回结果
	 */
	public static void ProcessMessage(Handler paramHanler, int paramIdex,
			Object paramInfo) {
		// obtainMessage reuses a pooled Message bound to this handler; sendToTarget throws if the
		// handler is null.
		Message localMessage = paramHanler.obtainMessage(paramIdex);
		localMessage.obj = paramInfo;
		localMessage.sendToTarget();
	}
	
}
