/*
 * Collects the image attachments of messages that are not deleted, records each one's message id
 * and position, and returns them with the latest position first.
 */
package rs.lorrero.app.data.chat

import java.util.Locale
import rs.lorrero.app.data.network.BuboMessage
import rs.lorrero.app.data.network.BuboMessageAttachment

private val imageExtensions = setOf(
    ".avif",
    ".gif",
    ".jpeg",
    ".jpg",
    ".png",
    ".webp",
)

/**
 * messageIndex is the position before reversal, so if only the first and third of three messages
 * carry images, the result lists index 2 and then index 0.
 */
fun buboSharedMediaItems(messages: List<BuboMessage>): List<BuboSharedMediaItem> =
    messages.mapIndexedNotNull { index, message ->
        val attachment = message.attachment
            ?.takeIf { !message.deleted && it.isBuboImageAttachment() }
            ?: return@mapIndexedNotNull null
        BuboSharedMediaItem(
            messageId = message.id,
            messageIndex = index,
            attachment = attachment,
        )
    }
        .asReversed()

/**
 * The MIME type decides first; when it is missing or not image/, the filename extension does, so
 * photo.JPG with no MIME type counts.
 */
fun BuboMessageAttachment.isBuboImageAttachment(): Boolean {
    val normalizedMimeType = mimeType?.trim()?.lowercase(Locale.US).orEmpty()
    if (normalizedMimeType.startsWith("image/")) return true

    val normalizedFilename = originalFilename.trim().lowercase(Locale.US)
    return imageExtensions.any { extension -> normalizedFilename.endsWith(extension) }
}
