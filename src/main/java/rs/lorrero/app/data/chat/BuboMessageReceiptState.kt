/*
 * Delivery stages that a receipt for a sent message can report.
 */
package rs.lorrero.app.data.chat

enum class BuboMessageReceiptState {
    Sent,
    Delivered,
    Seen,
}
