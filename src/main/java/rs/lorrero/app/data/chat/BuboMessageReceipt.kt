/*
 * Pairs a receipt's display label with its delivery state.
 */
package rs.lorrero.app.data.chat

data class BuboMessageReceipt(
    val label: String,
    val state: BuboMessageReceiptState,
)
