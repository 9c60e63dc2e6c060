/*
 * Holds unread counts and items for chats and thread notifications; every field has a default, so
 * BuboNotificationSummary() is an empty summary with threadsReady true.
 */
package rs.lorrero.app.data.notifications

import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboThreadNotification

data class BuboNotificationSummary(
    val unreadChats: Int = 0,
    val unreadThreadNotifications: Int = 0,
    val unreadTotal: Int = 0,
    val threadsReady: Boolean = true,
    val unreadChatItems: List<BuboConversation> = emptyList(),
    val threadNotifications: List<BuboThreadNotification> = emptyList(),
    val threadsSetupHint: String? = null,
)
