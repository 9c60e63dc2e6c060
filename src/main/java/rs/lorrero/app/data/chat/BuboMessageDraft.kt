package rs.lorrero.app.data.chat

/**
 * Pairs a conversation id with its draft text and is visible only within this module.
 */
internal data class BuboMessageDraft(
    val conversationId: Int,
    val text: String,
)
