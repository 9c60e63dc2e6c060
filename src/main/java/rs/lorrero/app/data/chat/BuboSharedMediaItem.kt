package rs.lorrero.app.data.chat

import rs.lorrero.app.data.network.BuboMessageAttachment

/**
 * An image attachment of one message; messageIndex is its position in the message list.
 */
data class BuboSharedMediaItem(
    val messageId: Int,
    val messageIndex: Int,
    val attachment: BuboMessageAttachment,
)
