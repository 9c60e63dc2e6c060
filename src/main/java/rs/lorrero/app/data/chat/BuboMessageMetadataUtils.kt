/*
 * Turns a message's raw fields into display text: body text, a short timestamp, an edited mark and
 * a receipt for the sender's own messages.
 */
package rs.lorrero.app.data.chat

import java.util.Locale
import rs.lorrero.app.data.network.BuboMessage

fun buboMessageBodyText(message: BuboMessage): String? =
    if (message.deleted) {
        "Message deleted"
    } else {
        // Whitespace-only text gives null rather than an empty string.
        message.message.trim().takeIf { it.isNotBlank() }
    }

fun buboMessageMetadata(message: BuboMessage, isOwnMessage: Boolean): BuboMessageMetadata =
    BuboMessageMetadata(
        timestamp = buboMessageTimestampLabel(message.timestamp),
        edited = if (message.edited && !message.deleted) "edited" else null,
        receipt = if (isOwnMessage) buboMessageReceipt(message.receiptStatus) else null,
    )

fun buboMessageTimestampLabel(timestamp: String): String {
    val trimmed = timestamp.trim()
    if (trimmed.isBlank()) return ""

    val timeOnly = trimmed.substringAfterLast(' ')
    // Only a last token shaped like H:MM or HH:MM is kept, so a value ending in " 9:41" shows
    // "9:41"; anything else is shown trimmed in full.
    return if (TIME_ONLY_PATTERN.matches(timeOnly)) timeOnly else trimmed
}

fun buboMessageReceiptLabel(receiptStatus: String?): String? = buboMessageReceipt(receiptStatus)?.label

/**
 * Case and surrounding spaces are ignored; "read" and "seen" both map to Seen, and null or unknown
 * statuses give no receipt.
 */
fun buboMessageReceipt(receiptStatus: String?): BuboMessageReceipt? =
    when (receiptStatus?.trim()?.lowercase(Locale.ROOT)) {
        "delivered" -> BuboMessageReceipt("Delivered", BuboMessageReceiptState.Delivered)
        "read", "seen" -> BuboMessageReceipt("Seen", BuboMessageReceiptState.Seen)
        "sent" -> BuboMessageReceipt("Sent", BuboMessageReceiptState.Sent)
        else -> null
    }

private val TIME_ONLY_PATTERN = Regex("""\d{1,2}:\d{2}""")
