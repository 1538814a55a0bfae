// Stand-in for the IM SDK's Message: one stored message of a conversation.
package io.rong.imlib.model;

public class Message {
	private int messageId;
	private Conversation.ConversationType conversationType;
	private String targetId;
	private String senderUserId;
	private MessageContent content;

	public Message(int messageId, Conversation.ConversationType conversationType,
			String targetId, String senderUserId, MessageContent content) {
		this.messageId = messageId;
		this.conversationType = conversationType;
		this.targetId = targetId;
		this.senderUserId = senderUserId;
		this.content = content;
	}

	public int getMessageId() {
		return messageId;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public MessageContent getContent() {
		return content;
	}
}
