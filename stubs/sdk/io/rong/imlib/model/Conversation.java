// Stand-in for the IM SDK's Conversation: the target, latest message and unread count of one chat.
package io.rong.imlib.model;

public class Conversation {

	public enum ConversationType {
		PRIVATE, DISCUSSION, GROUP, SYSTEM, APP_PUBLIC_SERVICE, PUBLIC_SERVICE
	}

	private ConversationType conversationType;
	private String targetId;
	private String senderUserId;
	private MessageContent latestMessage;
	private int unreadMessageCount;

	public Conversation(ConversationType conversationType, String targetId,
			String senderUserId, MessageContent latestMessage,
			int unreadMessageCount) {
		this.conversationType = conversationType;
		this.targetId = targetId;
		this.senderUserId = senderUserId;
		this.latestMessage = latestMessage;
		this.unreadMessageCount = unreadMessageCount;
	}

	public ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	/** 最后一条消息的发送者 */
	public String getSenderUserId() {
		return senderUserId;
	}

	public MessageContent getLatestMessage() {
		return latestMessage;
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}
}
