/*
 * Holds display strings for a message's time, edit mark and receipt.
 */
package rs.lorrero.app.data.chat

data class BuboMessageMetadata(
    val timestamp: String,
    val edited: String?,
    val receipt: BuboMessageReceipt?,
)
