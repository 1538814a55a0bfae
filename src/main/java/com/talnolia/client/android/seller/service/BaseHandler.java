/*
 * Dispatches the result messages that network tasks post, by msg.what. A success goes to
 * processSuccessData, each error code shows a toast and then calls its matching hook, and
 * MSG_UNLOGIN runs the shared not-logged-in handling with no toast. Subclasses override only the
 * hooks they need; the defaults show a success toast or do nothing. Any exception inside the
 * switch is logged and swallowed, and alwaysDo then runs for every message.
 */
package com.talnolia.client.android.seller.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.config.Constant;
import com.talnolia.client.android.seller.utils.LogHelper;
import com.talnolia.client.android.seller.utils.ProcessUnLoginUtil;
import com.talnolia.client.android.seller.widget.MessageBox;

public class BaseHandler extends Handler {
	
	private Context mContext;
	private String TAG;
	public BaseHandler(Context context){
		mContext=context;
		// The tag is the context's simple class name and is used only in the log line when a hook
		// throws.
		TAG=mContext.getClass().getSimpleName();
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			switch (msg.what) {
			case Constant.MSG_SUCCESS:
				processSuccessData(msg);
				break;
			case Constant.MSG_TIMEOUT:
				MessageBox.CreateToast(mContext, mContext.getString(R.string.timeout)).show();
				processTimeout();
				break;
			case Constant.MSG_UNKNOWNERR:
				MessageBox.CreateToast(mContext, mContext.getString(R.string.unknownErr)).show();
				processUnknow();
				break;
			case Constant.MSG_HTTP_UNKNOWN:
				MessageBox.CreateToast(mContext, mContext.getString(R.string.httpUnknownErr)).show();
				processHttpUnknow();
				break;
			case Constant.MSG_GETDATA_ERROR:
				MessageBox.CreateToast(mContext, mContext.getString(R.string.getDataErr)).show();
				processGetDataErr();
				break;
			case Constant.MSG_UNLOGIN:
				processUnLogin();
				break;
			case Constant.MSG_ERROR:
				// The toast text is the message object itself, so a MSG_ERROR sender must set obj.
				// A null obj throws here, and the error is only logged and processError is
				// skipped.
				MessageBox.CreateToast(mContext, msg.obj.toString()).show();
				processError();
				break;
			// Unrecognised codes get the same toast and hook as MSG_UNKNOWNERR.
			default:
				MessageBox.CreateToast(mContext, mContext.getString(R.string.unknownErr)).show();
				processUnknow();
				break;
		} 
		}catch (Exception e) {
			LogHelper.e(TAG, "Error happens when handleMessage in "+TAG+e.toString());
		}
		// Sits outside the try, so it runs even after a hook throws. An exception from alwaysDo
		// itself is not caught here.
		alwaysDo();
	}

	/**
	 * 处理获取的数据，有异步访问结果处理完成之后调用，子类可以覆盖该方法对返回的数据进行处理
	 * @param msg
	 */
	public void processSuccessData(Message msg){
		MessageBox.CreateToast(mContext,mContext.getString(R.string.operatorSuccess)).show();
	}

	/**
	 * 不论请求结果如何最后都会执行的操作
	 */
	public void alwaysDo(){
	}

	/**
	 * 未登录处理
	 */
	public void processUnLogin(){
		// Runs only when a subclass does not override this hook; overriding it skips the shared
		// logout processing.
		ProcessUnLoginUtil.getInstance(mContext).process();
	}
	
	
	public void processError() {
	}

	public void processTimeout() {
	}

	public void processUnknow() {
	}

	public void processHttpUnknow() {
	}

	public void processGetDataErr() {
	}
}
