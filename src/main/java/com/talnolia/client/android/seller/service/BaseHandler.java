package com.talnolia.client.android.seller.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.utils.LogHelper;
import com.talnolia.client.android.seller.utils.ProcessUnLoginUtil;
import com.talnolia.client.android.seller.widget.MessageBox;

public class BaseHandler extends Handler {
	
	private Context mContext;
	private String TAG;
	public BaseHandler(Context context){
		mContext=context;
		TAG=mContext.getClass().getSimpleName();
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		try {
			switch (msg.what) {
			case 1:
				processSuccessData(msg);
				break;
			case -2:
				MessageBox.CreateToast(mContext, mContext.getString(R.string.timeout)).show();
				processTimeout();
				break;
			case -3:
				MessageBox.CreateToast(mContext, mContext.getString(R.string.unknownErr)).show();
				processUnknow();
				break;
			case -4:
				MessageBox.CreateToast(mContext, mContext.getString(R.string.httpUnknownErr)).show();
				processHttpUnknow();
				break;
			case -5:
				MessageBox.CreateToast(mContext, mContext.getString(R.string.getDataErr)).show();
				processGetDataErr();
				break;
			case 0:
				processUnLogin();
				break;
			case -1:
				MessageBox.CreateToast(mContext, msg.obj.toString()).show();
				processError();
				break;
			default:
				MessageBox.CreateToast(mContext, mContext.getString(R.string.unknownErr)).show();
				processUnknow();
				break;
		} 
		}catch (Exception e) {
			LogHelper.e(TAG, "Error happens when handleMessage in "+TAG+e.toString());
		}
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
