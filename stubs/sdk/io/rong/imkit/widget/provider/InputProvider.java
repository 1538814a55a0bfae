// Stand-in for the IM SDK's InputProvider: an extension of the chat input panel.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.Conversation;

public abstract class InputProvider {
	private RongContext mContext;
	private ConversationFragment mFragment;

	public InputProvider(RongContext context) {
		mContext = context;
	}

	public RongContext getContext() {
		return mContext;
	}

	/** 使用这个扩展的聊天页面(点击前由ConversationFragment设置) */
	public void setCurrentFragment(ConversationFragment fragment) {
		mFragment = fragment;
	}

	public Conversation getCurrentConversation() {
		return new Conversation(mFragment.getConversationType(), mFragment.getTargetId(),
				null, null, 0);
	}

	/** 经聊天页面启动，结果回到onActivityResult */
	public void startActivityForResult(Intent intent, int requestCode) {
		mFragment.startActivityForResult(this, intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static abstract class ExtendProvider extends InputProvider {

		public ExtendProvider(RongContext context) {
			super(context);
		}

		public abstract Drawable obtainPluginDrawable(Context context);

		public abstract CharSequence obtainPluginTitle(Context context);

		public abstract void onPluginClick(View view);
	}
}
