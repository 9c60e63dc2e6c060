/*
 * Reports a message through the chat controller, then runs onDone only if the controller's state
 * afterwards holds no action error.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

internal suspend fun reportMessageAndFinish(
    controller: BuboChatController,
    messageId: Int,
    reasonCode: String,
    note: String?,
    onDone: () -> Unit
) {
    controller.reportMessage(messageId, reasonCode, note)
    if (controller.state.value.actionError == null) {
        onDone()
    }
}
