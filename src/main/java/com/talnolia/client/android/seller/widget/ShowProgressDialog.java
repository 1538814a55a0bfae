/*
 * Shows a styled loading dialog as soon as it is constructed, and lets the caller dismiss it or
 * swap the Dialog it holds.
 */
package com.talnolia.client.android.seller.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.talnolia.client.android.seller.R;

public class ShowProgressDialog {

	private Dialog mDialog;
	
	private Context mContext;
	
	public ShowProgressDialog(Context context) {
		this.mContext = context;
		mDialog = new AlertDialog.Builder(mContext, R.style.processDialog).create();
    	mDialog.show();
  		mDialog.setCanceledOnTouchOutside(false);
  		// The back key can cancel the dialog, but a touch outside it cannot.
  		mDialog.setCancelable(true);
  		mDialog.setContentView(R.layout.loading_progress_dialog);
  		// Applied after show so the window exists.
  		mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * 取消进度框
	 */
	public void dissmissProgressDialog(Context mContext) {
		// Dismissing sets mDialog to null, so a second call does nothing and getmDialog then
		// returns null.
		if(mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	public void onWindowFocusChanged(boolean hasFocus){
		if(mDialog == null)
			return;
	} 

	public Dialog getmDialog() {
		return mDialog;
	}

	public void setmDialog(Dialog mDialog) {
		this.mDialog = mDialog;
	}
	
	
}
