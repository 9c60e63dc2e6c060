package rs.lorrero.app.data.chat

/**
 * Pairs a conversation id with its draft text and is visible only within this file.
 */
private data class BuboMessageDraft(
    val conversationId: Int,
    val text: String,
)
