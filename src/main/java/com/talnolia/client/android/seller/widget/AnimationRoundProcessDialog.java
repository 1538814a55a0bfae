/*
 * Shows a modal loading dialog with a fixed layout and dismisses it on request, so at most one
 * dialog from this object is open at a time.
 */
package com.talnolia.client.android.seller.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.talnolia.client.android.seller.R;

public class AnimationRoundProcessDialog {

	private Dialog mDialog;
	
	public AnimationRoundProcessDialog() {
	}
	
	/**
	 * 弹出处理进度框
	 */
	public void showRoundProcessDialog(Context mContext) {
		// A dialog still shown from an earlier call is dismissed before mDialog is replaced.
		if(mDialog != null)
			mDialog.dismiss();
		mDialog = new AlertDialog.Builder(mContext).create();
    	mDialog.show();
  		// The content view is set after show. A touch outside the dialog does not close it, but
  		// the back key does.
  		mDialog.setCanceledOnTouchOutside(false);
  		mDialog.setCancelable(true);
  		mDialog.setContentView(R.layout.loading_process_dialog_color);       
	}
	
	/**
	 * 取消进度框
	 */
	public void dissmissProcessDialog(Context mContext) {
		if(mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	public void onWindowFocusChanged(boolean hasFocus){
		if(mDialog == null)
			return;
	} 
}
