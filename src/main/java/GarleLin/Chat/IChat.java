/*
 * Callbacks by which the engine hands chat results to the app: answers to earlier requests keyed
 * by requestId, single messages with their direction and read flag, and delivery and read status.
 * Delivery status is keyed by client id and read status by message ids, with UtcDate timestamps.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

public interface IChat
{
	void IChatMessagesResult(int requestId, MessageInfo[] messages, MessageData[] dataMessages);

	void IChatAllConversations(int requestId, Conversation[] conversations);

	void IChatMessage(MessageInfo info, MessageData data, boolean incoming, boolean isRead);

	void IChatMessageDelivering(Long clientId, UtcDate sendTimestamp);

	void IChatMessageDelivered(Long clientId, UtcDate deliveryTimestamp);

	void IChatMessageDeliveryFailed(Long clientId, int errorCode, String errorText);

	void IChatMessageRead(long[] messageIds, UtcDate readTimestamp);

	void IChatDeleteConverationResult(int requestId, boolean success);

	void IChatDeleteMessageResult(int requestId, boolean success);

	void IChatGetUnreadMessageCountResult(int requestId, boolean success, int unreadCount);
}
