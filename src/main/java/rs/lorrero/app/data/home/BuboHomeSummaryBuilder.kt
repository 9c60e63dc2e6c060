/*
 * Turns the chat UI state into a home summary, counting active and archived conversations and
 * summing unread messages over active ones only.
 */
package rs.lorrero.app.data.home

import rs.lorrero.app.data.chat.BuboChatUiState

private const val DEFAULT_RECENT_CONVERSATION_LIMIT = 3

fun buildBuboHomeSummary(
    state: BuboChatUiState,
    recentLimit: Int = DEFAULT_RECENT_CONVERSATION_LIMIT
): BuboHomeSummary {
    // Negative unread counts and a negative limit are clamped to zero.
    return BuboHomeSummary(
        activeConversationCount = state.conversations.size,
        archivedConversationCount = state.archivedConversations.size,
        unreadMessageCount = state.conversations.sumOf { it.unreadCount.coerceAtLeast(0) },
        recentConversations = state.conversations.take(recentLimit.coerceAtLeast(0))
    )
}
