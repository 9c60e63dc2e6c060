package rs.lorrero.app.data.notifications

import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboThreadNotification

fun buboNewMessageNotificationCandidates(
    previous: List<BuboConversation>?,
    current: List<BuboConversation>,
    mutedConversationIds: Set<Int> = emptySet()
): List<BuboConversation> {
    // Without an earlier snapshot there is nothing to compare against. A saved empty list is a
    // snapshot, so everything new against it notifies.
    if (previous == null) return emptyList()
    val previousById = previous.associateBy { it.id }
    return current.filter { conversation ->
        if (conversation.id in mutedConversationIds) return@filter false

        // Negative unread counts count as zero. A conversation missing from the old snapshot
        // notifies if it has unread messages. A changed preview notifies even at the same count,
        // e.g. 2 unread before and after.
        conversation.unreadCount.coerceAtLeast(0) > 0 &&
            previousById[conversation.id]?.let { old ->
                conversation.unreadCount.coerceAtLeast(0) > old.unreadCount.coerceAtLeast(0) ||
                    conversation.preview != old.preview
            } ?: true
    }
}

fun buboNewThreadNotificationCandidates(
    previous: List<BuboThreadNotification>?,
    current: List<BuboThreadNotification>
): List<BuboThreadNotification> {
    // Without an earlier snapshot there is nothing to compare against. A saved empty list is a
    // snapshot, so everything new against it notifies.
    if (previous == null) return emptyList()
    val previousIds = previous.map { it.id }.toSet()
    // Ids seen in the previous snapshot never notify again, even while still unread.
    return current.filter { notification ->
        notification.id > 0 &&
            notification.threadId?.let { it > 0 } == true &&
            !notification.isRead &&
            notification.id !in previousIds
    }
}
