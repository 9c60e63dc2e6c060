/*
 * Narrows a thread list first by a trimmed text query and then by one BuboThreadListFilter. It
 * also counts how many query matches each filter would keep. Unread status comes from a
 * caller-supplied id set, not from the threads themselves.
 */
package rs.lorrero.app.data.threads

import rs.lorrero.app.data.chat.buboSearchableTextMatches
import rs.lorrero.app.data.network.BuboThreadListItem

/**
 * A thread is kept only if it passes both steps; a blank or whitespace-only query keeps every
 * thread.
 */
fun filterBuboThreads(
    threads: List<BuboThreadListItem>,
    query: String,
    filter: BuboThreadListFilter,
    unreadThreadIds: Set<Int>,
): List<BuboThreadListItem> {
    val normalizedQuery = query.trim()
    return threads
        .filter { thread -> thread.matchesThreadQuery(normalizedQuery) }
        .filter { thread -> thread.matchesThreadFilter(filter, unreadThreadIds) }
}

fun buboThreadFilterCounts(
    threads: List<BuboThreadListItem>,
    query: String,
    unreadThreadIds: Set<Int>,
): Map<BuboThreadListFilter, Int> {
    val normalizedQuery = query.trim()
    val searchableThreads = threads.filter { thread -> thread.matchesThreadQuery(normalizedQuery) }
    // Counts use the same query, so the All count equals the number of query matches. Example: 5
    // threads, 3 match the query and 1 of those is in unreadThreadIds, giving All 3 and Unread 1.
    return BuboThreadListFilter.entries.associateWith { filter ->
        searchableThreads.count { thread -> thread.matchesThreadFilter(filter, unreadThreadIds) }
    }
}

private fun BuboThreadListItem.matchesThreadQuery(query: String): Boolean {
    // Title, summary, creator name and time are searched together, and any of them may match.
    return query.isBlank() || listOf(title, summary, creatorUsername, time).buboSearchableTextMatches(query)
}

private fun BuboThreadListItem.matchesThreadFilter(
    filter: BuboThreadListFilter,
    unreadThreadIds: Set<Int>,
): Boolean {
    return when (filter) {
        BuboThreadListFilter.All -> true
        BuboThreadListFilter.Unread -> unreadThreadIds.contains(id)
        BuboThreadListFilter.Following -> viewerIsFollowing
        BuboThreadListFilter.Images -> hasAttachment
    }
}
