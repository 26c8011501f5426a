/*
 * Message store that the engine asks the app to run; each call carries a requestId, and
 * IStorageCancel takes that same id. Messages are addressed by conversation id or by connection id
 * plus database id. IStorageUpdateMessageStatus applies one status, timestamp and error to a whole
 * array of ids at once.
 */
package GarleLin.Chat;

import GarleLin.UtcDate;

public interface IStorage
{
	void IStorageGetMessages(int requestId, String conversationId, String queryString);

	void IStorageGetAllConversations(int requestId, String conversationFilter);

	void IStorageInsertMessage(int requestId, String conversationId, MessageInfo messageInfo, MessageData messageData);

	void IStorageDeleteConversation(int requestId, String conversationFilter, String conversationId);

	void IStorageDeleteMessage(int requestId, String clientConnectionId, long dbMessageId);

	void IStorageGetUnreadMessageCount(int requestId, String conversationId);

	void IStorageUpdateMessageStatus(int requestId, String clientConnectionId, long[] dbMessageIds, int status,
			UtcDate timestamp, int errorNumber, String errorText);

	void IStorageGetMessage(int requestId, String clientConnectionId, long dbMessageId);

	void IStorageCancel(int requestId);
}
