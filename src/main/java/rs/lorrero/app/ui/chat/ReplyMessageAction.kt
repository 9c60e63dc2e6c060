/*
 * Starts a reply from a message action. It runs the opened hook and then hands the message to the
 * reply callback, in that order.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.network.BuboMessage

internal class ReplyMessageAction(
    private val onActionOpened: () -> Unit,
    private val onReplyMessage: (BuboMessage) -> Unit,
    private val message: BuboMessage
) : () -> Unit {
    override fun invoke() {
        onActionOpened()
        onReplyMessage(message)
    }
}
