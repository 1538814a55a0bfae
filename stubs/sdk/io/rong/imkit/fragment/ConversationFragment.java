// Stand-in for the IM SDK's conversation fragment: the messages of one chat and a plain input panel.
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 会话由宿主Activity的intent data决定：rong://包名/conversation/private?targetId=ID.
 */
public class ConversationFragment extends Fragment {
	private Conversation.ConversationType mType;
	private String mTargetId;
	private final List<Message> mMessages = new ArrayList<Message>();
	private final List<String> mRows = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;
	private InputProvider mPendingProvider;

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Uri uri = getActivity().getIntent().getData();
		mTargetId = uri == null ? null : uri.getQueryParameter("targetId");
		String type = uri == null ? null : uri.getLastPathSegment();
		mType = type == null ? Conversation.ConversationType.PRIVATE
				: Conversation.ConversationType.valueOf(type.toUpperCase(Locale.US));

		Context context = getActivity();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		ListView listView = new ListView(context);
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mRows);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RongIM.ConversationBehaviorListener listener = RongIM.getInstance()
						.getConversationBehaviorListener();
				if (listener != null) {
					listener.onMessageClick(getActivity(), view, mMessages.get(position));
				}
			}
		});
		root.addView(listView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		// 输入栏
		LinearLayout inputBar = new LinearLayout(context);
		final EditText editText = new EditText(context);
		inputBar.addView(editText, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button sendButton = new Button(context);
		sendButton.setText("发送");
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = editText.getText().toString();
				if (text.length() > 0 && mTargetId != null) {
					send(text);
					editText.setText("");
				}
			}
		});
		inputBar.addView(sendButton);
		root.addView(inputBar);

		// 扩展功能，每个一个按钮
		LinearLayout pluginBar = new LinearLayout(context);
		for (final InputProvider.ExtendProvider provider : RongIM.getInstance()
				.getExtendProviders(mType)) {
			Button button = new Button(context);
			button.setText(provider.obtainPluginTitle(context));
			button.setCompoundDrawablesWithIntrinsicBounds(null,
					provider.obtainPluginDrawable(context), null, null);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					provider.setCurrentFragment(ConversationFragment.this);
					provider.onPluginClick(v);
				}
			});
			pluginBar.addView(button, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(pluginBar);

		RongIMClient.getInstance().addObserver(mRefresh);
		refresh();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		RongIMClient.getInstance().clearMessagesUnreadStatus(mType, mTargetId);
	}

	@Override
	public void onDestroyView() {
		RongIMClient.getInstance().removeObserver(mRefresh);
		super.onDestroyView();
	}

	public Conversation.ConversationType getConversationType() {
		return mType;
	}

	public String getTargetId() {
		return mTargetId;
	}

	/** 替输入扩展启动Activity，结果交回该扩展 */
	public void startActivityForResult(InputProvider provider, Intent intent, int requestCode) {
		mPendingProvider = provider;
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		InputProvider provider = mPendingProvider;
		mPendingProvider = null;
		if (provider != null) {
			provider.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void send(String text) {
		RongIMClient.getInstance().sendMessage(mType, mTargetId, TextMessage.obtain(text),
				text, "", new RongIMClient.SendMessageCallback() {
					@Override
					public void onSuccess(Integer messageId) {
					}

					@Override
					public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
						Toast.makeText(getActivity(), "发送失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void refresh() {
		RongIMClient client = RongIMClient.getInstance();
		mMessages.clear();
		mMessages.addAll(client.getMessages(mType, mTargetId));
		mRows.clear();
		for (Message message : mMessages) {
			String sender = message.getSenderUserId().equals(client.getCurrentUserId()) ? "我"
					: ConversationListFragment.getName(message.getSenderUserId());
			mRows.add(sender + "：" + ConversationListFragment.summary(message.getContent()));
		}
		mAdapter.notifyDataSetChanged();
		if (isResumed()) {
			client.clearMessagesUnreadStatus(mType, mTargetId);
		}
	}
}
