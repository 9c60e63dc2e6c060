/*
 * One outgoing message and its delivery state. The controller holds these in its state and store,
 * and only Failed entries can be retried, which sets them to Sending first.
 */
package rs.lorrero.app.data.chat

/**
 * A message kept on the device until the server accepts it. localId is negative, so it never
 * collides with a server message id.
 */
data class BuboPendingSend(
    val localId: Long,
    val conversationId: Int,
    val message: String,
    val attachment: BuboPendingAttachment? = null,
    val replyToMessageId: Int? = null,
    val status: BuboPendingSendStatus = BuboPendingSendStatus.Sending,
    val errorMessage: String? = null,
)

enum class BuboPendingSendStatus {
    Sending,
    Failed,
}
