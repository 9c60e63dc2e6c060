/*
 * Edits a message's text through the controller, calling onDone only when no action error is left
 * afterwards.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

suspend fun editMessage(
    controller: BuboChatController,
    messageId: Int,
    message: String,
    onDone: () -> Unit,
) {
    controller.editMessage(messageId, message)
    if (controller.state.value.actionError == null) {
        onDone()
    }
}
