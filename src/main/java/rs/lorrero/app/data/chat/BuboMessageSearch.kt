/*
 * Finds messages whose sender, body, quoted reply or attachment filename match the trimmed query,
 * returning their ids and positions in input order.
 */
package rs.lorrero.app.data.chat

import rs.lorrero.app.data.network.BuboMessage

fun searchBuboMessages(messages: List<BuboMessage>, query: String): List<BuboMessageSearchMatch> {
    val trimmedQuery = query.trim()
    // A blank query returns no matches instead of matching every message.
    if (trimmedQuery.isBlank()) return emptyList()

    return messages.mapIndexedNotNull { index, message ->
        if (message.matchesQuery(trimmedQuery)) {
            BuboMessageSearchMatch(
                messageId = message.id,
                messageIndex = index,
            )
        } else {
            null
        }
    }
}

private fun BuboMessage.matchesQuery(query: String): Boolean {
    // Null fields, such as a missing reply, are passed as they stand; a deleted message is
    // searched through its placeholder body text.
    return listOf(
        username,
        buboMessageBodyText(this),
        replyTo?.username,
        replyTo?.message,
        attachment?.originalFilename,
    ).buboSearchableTextMatches(query)
}
