/*
 * Chat input extension that takes a photo and sends it. A click points the camera at a new file
 * under DCIM/Camera and keeps its Uri in mPhotoUri. A successful result hands that Uri to
 * PhotoCollectionsProvider.sendImage for the current conversation, then clears it.
 */
package com.talnolia.client.android.seller.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.config.Constant;

import io.rong.imkit.RongContext;
import io.rong.imkit.widget.provider.InputProvider;

import java.io.File;

/**
 * 聊天输入扩展：拍一张照片发送到当前会话.
 */
public class NewCameraInputProviders extends InputProvider.ExtendProvider {
	/**
	 * Separate from PhotoCollectionsProvider's request code 1, so each extension picks out its own
	 * result.
	 */
	private static final int REQUEST_CAPTURE = 2;

	/**
	 * 照片保存位置
	 */
	private Uri mPhotoUri;

	public NewCameraInputProviders(RongContext context) {
		super(context);
	}

	@Override
	public Drawable obtainPluginDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.rc_ic_camera);
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return context.getString(R.string.rc_plugins_camera);
	}

	@Override
	public void onPluginClick(View view) {
		// 照片保存到 DCIM/Camera 下
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		// Creates the folder if it is absent. When it already exists, nothing changes.
		dir.mkdirs();
		// The name is IMG, then the current epoch milliseconds, then Constant.IMGTYPE_JPG, so two
		// shots taken a millisecond apart or more get different files.
		mPhotoUri = Uri.fromFile(new File(dir, "IMG" + System.currentTimeMillis() + Constant.IMGTYPE_JPG));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes to this file and may return a null Intent. For that
		// reason the result handling uses mPhotoUri and not data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
		startActivityForResult(intent, REQUEST_CAPTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, a cancelled shot, or no pending file are all ignored.
		if (requestCode != REQUEST_CAPTURE || resultCode != Activity.RESULT_OK
				|| mPhotoUri == null) {
			return;
		}
		PhotoCollectionsProvider.sendImage(this, mPhotoUri);
		// Cleared so that a repeated result cannot send the same photo twice.
		mPhotoUri = null;
	}
}
