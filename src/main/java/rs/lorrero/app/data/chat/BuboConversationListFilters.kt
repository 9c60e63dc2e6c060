/*
 * Narrows a conversation list by a search query and a category, and counts how many query matches
 * fall in each category. Both public functions trim the query, turn pinned ids into a set and
 * match the query against a conversation's text fields plus its draft. The count function then
 * runs every filter over the same query matches. Its numbers therefore equal the list sizes
 * filterBuboConversations gives for each filter with the same inputs.
 */
package rs.lorrero.app.data.chat

import rs.lorrero.app.data.network.BuboConversation

internal fun filterBuboConversations(
    conversations: List<BuboConversation>,
    query: String,
    filter: BuboConversationListFilter,
    pinnedConversationIds: List<Int>,
    messageDrafts: Map<Int, String> = emptyMap(),
): List<BuboConversation> {
    val normalizedQuery = query.trim()
    val pinnedIds = pinnedConversationIds.toSet()

    return conversations
        .filter { conversation -> conversation.matchesConversationQuery(normalizedQuery, messageDrafts[conversation.id].orEmpty()) }
        .filter { conversation -> conversation.matchesConversationFilter(filter, pinnedIds) }
}

internal fun buboConversationFilterCounts(
    conversations: List<BuboConversation>,
    query: String,
    pinnedConversationIds: List<Int>,
    messageDrafts: Map<Int, String> = emptyMap(),
): Map<BuboConversationListFilter, Int> {
    val normalizedQuery = query.trim()
    val pinnedIds = pinnedConversationIds.toSet()
    val queryMatches = conversations
        .filter { conversation -> conversation.matchesConversationQuery(normalizedQuery, messageDrafts[conversation.id].orEmpty()) }

    // For three matches, one a group and one unread, this gives All 3, Unread 1, Groups 1, Direct
    // 2.
    return BuboConversationListFilter.entries.associateWith { filter ->
        queryMatches.count { conversation -> conversation.matchesConversationFilter(filter, pinnedIds) }
    }
}

private fun BuboConversation.matchesConversationQuery(query: String, draftText: String): Boolean {
    // An empty or whitespace-only query matches every conversation.
    if (query.isBlank()) return true
    return buboSearchableTextMatches(
        listOf(
            name,
            preview,
            time,
            creatorUsername,
            otherUsername,
            draftText,
        ),
        query,
    )
}

private fun BuboConversation.matchesConversationFilter(
    filter: BuboConversationListFilter,
    pinnedIds: Set<Int>,
): Boolean = when (filter) {
    BuboConversationListFilter.All -> true
    // A negative unread count is treated as zero, so it never counts as unread.
    BuboConversationListFilter.Unread -> unreadCount.coerceAtLeast(0) > 0
    BuboConversationListFilter.Pinned -> pinnedIds.contains(id)
    BuboConversationListFilter.Groups -> isGroup
    BuboConversationListFilter.Direct -> !isGroup
}
