/*
 * Small factories for short toasts and one-button alert dialogs. None of them shows anything; the
 * caller must call show().
 */
package com.talnolia.client.android.seller.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

public class MessageBox {

	public static Toast CreateToast(Context context, int resId) {
		return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
	}

	public static Toast CreateToast(Context context, String text) {
		return Toast.makeText(context, text, Toast.LENGTH_SHORT);
	}

	/**
	 * 只有一个按钮的提示对话框
	 */
	public static Dialog createAlertDialog(String message, String button, Context context) {
		// The title is fixed. A null button listener means the button only dismisses the dialog.
		return new AlertDialog.Builder(context).setTitle("提示").setMessage(message)
				.setPositiveButton(button, null).create();
	}
}
