/*
 * Deletes a message through the controller and calls onDone only if the state then shows no action
 * error.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

suspend fun deleteMessage(
    controller: BuboChatController,
    messageId: Int,
    onDone: () -> Unit,
) {
    controller.deleteMessage(messageId)
    // The state is read after the suspending call returns, so it reflects this delete.
    if (controller.state.value.actionError == null) {
        onDone()
    }
}
