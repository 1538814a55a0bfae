// Stand-in for the IM SDK's conversation list fragment: a plain list of the stored conversations.
package io.rong.imkit.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 每行：对方名字(未读数)，最后一条消息；点击打开聊天页面.
 */
public class ConversationListFragment extends Fragment {
	private final List<Conversation> mConversations = new ArrayList<Conversation>();
	private final List<Map<String, String>> mRows = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		mAdapter = new SimpleAdapter(getActivity(), mRows,
				android.R.layout.simple_list_item_2, new String[] { "title", "text" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(mConversations.get(position));
			}
		});
		RongIMClient.getInstance().addObserver(mRefresh);
		refresh();
		return listView;
	}

	@Override
	public void onDestroyView() {
		RongIMClient.getInstance().removeObserver(mRefresh);
		super.onDestroyView();
	}

	private void refresh() {
		mConversations.clear();
		mConversations.addAll(RongIMClient.getInstance().getConversationList(
				Conversation.ConversationType.values()));
		mRows.clear();
		for (Conversation conversation : mConversations) {
			Map<String, String> row = new HashMap<String, String>();
			int unread = conversation.getUnreadMessageCount();
			row.put("title", getName(conversation.getTargetId())
					+ (unread > 0 ? " (" + unread + ")" : ""));
			row.put("text", summary(conversation.getLatestMessage()));
			mRows.add(row);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void open(Conversation conversation) {
		String targetId = conversation.getTargetId();
		Uri uri = new Uri.Builder().scheme("rong")
				.authority(getActivity().getPackageName())
				.appendPath("conversation")
				.appendPath(conversation.getConversationType().name().toLowerCase(Locale.US))
				.appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", getName(targetId)).build();
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/** 用户名：来自用户信息，没有时用id */
	static String getName(String userId) {
		UserInfo info = RongIM.getInstance().getUserInfo(userId);
		return info == null || info.getName() == null ? userId : info.getName();
	}

	/** 消息的一行文字 */
	static String summary(MessageContent content) {
		if (content instanceof TextMessage) {
			return ((TextMessage) content).getContent();
		} else if (content instanceof ImageMessage) {
			return "[图片]";
		} else if (content instanceof LocationMessage) {
			return "[位置] " + ((LocationMessage) content).getPoi();
		}
		return "";
	}
}
