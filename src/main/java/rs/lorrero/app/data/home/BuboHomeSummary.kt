/*
 * Holds the home screen's conversation counts and its short list of recent conversations.
 */
package rs.lorrero.app.data.home

import rs.lorrero.app.data.network.BuboConversation

data class BuboHomeSummary(
    val activeConversationCount: Int,
    val archivedConversationCount: Int,
    val unreadMessageCount: Int,
    val recentConversations: List<BuboConversation>
)
