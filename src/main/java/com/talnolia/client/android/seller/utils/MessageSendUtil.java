/*
 * Takes a message with the given what code from the handler's pool, attaches obj and sends it to
 * that handler.
 */
package com.talnolia.client.android.seller.utils;

import android.os.Handler;
import android.os.Message;

public class MessageSendUtil {
	/**
	 * 发送异步任务返回结果
	 */
	public static void ProcessMessage(Handler handler, int what, Object obj) {
		Message message = handler.obtainMessage(what);
		message.obj = obj;
		message.sendToTarget();
	}
	
}
