package com.talnolia.client.android.seller.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.talnolia.client.android.seller.R;
import com.talnolia.client.android.seller.utils.SelectPicUtils;
import com.talnolia.client.android.seller.utils.StringUtils;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.ImageMessage;

import java.io.File;

/**
 * 聊天输入扩展：从相册选一张图片发送到当前会话.
 */
public class PhotoCollectionsProvider extends InputProvider.ExtendProvider {
	/**
	 * Separate from the camera extension's code 2, so results are not confused.
	 */
	private static final int REQUEST_PICK = 1;

	public PhotoCollectionsProvider(RongContext context) {
		super(context);
	}

	@Override
	public Drawable obtainPluginDrawable(Context context) {
		return context.getResources().getDrawable(R.drawable.rc_ic_picture);
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return context.getString(R.string.rc_plugins_image);
	}

	@Override
	public void onPluginClick(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, REQUEST_PICK);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores other request codes, cancellation, and a result with no Uri.
		if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK
				|| data == null || data.getData() == null) {
			return;
		}
		// Returns null for a Uri it cannot resolve to a file, such as an image document held by an
		// unknown provider. In that case the user gets a toast and nothing is sent.
		String path = SelectPicUtils.getPath(getContext(), data.getData());
		if (StringUtils.isEmpty(path)) {
			Toast.makeText(getContext(), "无法读取所选图片", Toast.LENGTH_SHORT).show();
			return;
		}
		sendImage(this, Uri.fromFile(new File(path)));
	}

	/**
	 * 把图片作为图片消息发送到扩展所在的当前会话
	 */
	static void sendImage(final InputProvider.ExtendProvider provider, Uri uri) {
		// The extension must be attached to an open conversation, since its type and target id are
		// read straight away.
		Conversation conversation = provider.getCurrentConversation();
		// The same Uri is given as both thumbnail and local image.
		RongIM.getInstance().getRongIMClient().sendMessage(
				conversation.getConversationType(), conversation.getTargetId(),
				ImageMessage.obtain(uri, uri), "[图片]", "",
				new RongIMClient.SendMessageCallback() {
					@Override
					public void onSuccess(Integer messageId) {
					}

					@Override
					public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
						Toast.makeText(provider.getContext(), "发送图片失败", Toast.LENGTH_SHORT).show();
					}
				});
	}
}
