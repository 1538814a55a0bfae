// Stand-in for the IM SDK's RongIMClient: connection, messages and conversations kept in memory (the IM cloud can't be had).
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callbacks and listeners are posted on the main looper.
 */
public class RongIMClient {

	public enum ErrorCode {
		NOT_CONNECTED
	}

	public interface ConnectCallback {
		void onSuccess(String userId);

		void onError(ErrorCode errorCode);

		void onTokenIncorrect();
	}

	public interface SendMessageCallback {
		void onSuccess(Integer messageId);

		void onError(Integer messageId, ErrorCode errorCode);
	}

	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}

	private static RongIMClient sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Message> mMessages = new ArrayList<Message>();
	private final Map<String, Integer> mUnread = new HashMap<String, Integer>();
	private final List<Runnable> mObservers = new ArrayList<Runnable>();
	private OnReceiveMessageListener mReceiveListener;
	private String mUserId;
	private int mLastMessageId;

	/** 清空内存中的会话和消息(RongIM.init调用) */
	public static void init() {
		sInstance = new RongIMClient();
	}

	public static RongIMClient getInstance() {
		if (sInstance == null) {
			init();
		}
		return sInstance;
	}

	/**
	 * 服务器端入口：把senderUserId发来的消息投递给当前连接的用户，未连接时返回false.
	 */
	public static boolean receiveMessage(Conversation.ConversationType type,
			String senderUserId, MessageContent content) {
		final RongIMClient client = getInstance();
		if (client.mUserId == null) {
			return false;
		}
		final Message message = client.add(type, senderUserId, senderUserId, content);
		String key = key(type, senderUserId);
		client.mUnread.put(key, client.unread(key) + 1);
		client.mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (client.mReceiveListener != null) {
					client.mReceiveListener.onReceived(message, 0);
				}
			}
		});
		client.notifyChanged();
		return true;
	}

	/** token形如"userId:secret"，两部分都不能为空 */
	public void connect(String token, final ConnectCallback callback) {
		int i = token == null ? -1 : token.indexOf(':');
		final String userId = i > 0 && i < token.length() - 1 ? token.substring(0, i) : null;
		mUserId = userId;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (userId != null) {
					callback.onSuccess(userId);
				} else {
					callback.onTokenIncorrect();
				}
			}
		});
	}

	public void disconnect() {
		mUserId = null;
	}

	/** 当前连接的用户，未连接时为null */
	public String getCurrentUserId() {
		return mUserId;
	}

	public void sendMessage(Conversation.ConversationType type, String targetId,
			MessageContent content, String pushContent, String pushData,
			final SendMessageCallback callback) {
		final Message message = mUserId == null ? null : add(type, targetId, mUserId, content);
		if (message != null) {
			notifyChanged();
		}
		if (callback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (message == null) {
						callback.onError(-1, ErrorCode.NOT_CONNECTED);
					} else {
						callback.onSuccess(message.getMessageId());
					}
				}
			});
		}
	}

	/** 各会话按最后一条消息从新到旧排列 */
	public List<Conversation> getConversationList(Conversation.ConversationType... types) {
		List<Conversation> list = new ArrayList<Conversation>();
		List<String> keys = new ArrayList<String>();
		for (int i = mMessages.size() - 1; i >= 0; i--) {
			Message m = mMessages.get(i);
			String key = key(m.getConversationType(), m.getTargetId());
			if (Arrays.asList(types).contains(m.getConversationType()) && !keys.contains(key)) {
				keys.add(key);
				list.add(new Conversation(m.getConversationType(), m.getTargetId(),
						m.getSenderUserId(), m.getContent(), unread(key)));
			}
		}
		return list;
	}

	/** 一个会话的消息，从旧到新 */
	public List<Message> getMessages(Conversation.ConversationType type, String targetId) {
		List<Message> list = new ArrayList<Message>();
		for (Message m : mMessages) {
			if (m.getConversationType() == type && m.getTargetId().equals(targetId)) {
				list.add(m);
			}
		}
		return list;
	}

	public int getUnreadCount(Conversation.ConversationType... types) {
		int count = 0;
		for (Conversation.ConversationType type : types) {
			for (Map.Entry<String, Integer> e : mUnread.entrySet()) {
				if (e.getKey().startsWith(type.name() + "/")) {
					count += e.getValue();
				}
			}
		}
		return count;
	}

	public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
		if (mUnread.remove(key(type, targetId)) != null) {
			notifyChanged();
		}
	}

	public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		mReceiveListener = listener;
	}

	/** observer在每次数据变化后运行 */
	public void addObserver(Runnable observer) {
		mObservers.add(observer);
	}

	public void removeObserver(Runnable observer) {
		mObservers.remove(observer);
	}

	public void notifyChanged() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Runnable observer : new ArrayList<Runnable>(mObservers)) {
					if (mObservers.contains(observer)) {
						observer.run();
					}
				}
			}
		});
	}

	private Message add(Conversation.ConversationType type, String targetId,
			String senderUserId, MessageContent content) {
		Message message = new Message(++mLastMessageId, type, targetId, senderUserId, content);
		mMessages.add(message);
		return message;
	}

	private int unread(String key) {
		Integer count = mUnread.get(key);
		return count == null ? 0 : count;
	}

	private static String key(Conversation.ConversationType type, String targetId) {
		return type.name() + "/" + targetId;
	}
}
