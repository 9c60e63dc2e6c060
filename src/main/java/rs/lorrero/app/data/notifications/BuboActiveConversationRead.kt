/*
 * Clears the unread count of the conversation that is open, so the stored list does not count it
 * as unread. Only the entry with a matching id is replaced through copy; every other entry stays
 * the same object in the mapped list.
 */
package rs.lorrero.app.data.notifications

import rs.lorrero.app.data.network.BuboConversation

/**
 * A null or non-positive id leaves the list unchanged. Example: id 7 with unreadCount 3 becomes
 * unreadCount 0, and other entries are kept as they are.
 */
internal fun markActiveConversationRead(
    conversations: List<BuboConversation>,
    activeConversationId: Int?,
): List<BuboConversation> =
    if (activeConversationId == null || activeConversationId <= 0) {
        // The same list instance is returned as is, not a copy.
        conversations
    } else {
        conversations.map { conversation ->
            if (conversation.id == activeConversationId) {
                conversation.copy(unreadCount = 0)
            } else {
                conversation
            }
        }
    }
