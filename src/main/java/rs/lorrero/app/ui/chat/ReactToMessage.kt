/*
 * Sends an emoji reaction to a message through the controller, calling onDone only when no action
 * error is reported.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

suspend fun reactToMessage(
    controller: BuboChatController,
    messageId: Int,
    emoji: String,
    onDone: () -> Unit,
) {
    controller.reactToMessage(messageId, emoji)
    if (controller.state.value.actionError == null) {
        onDone()
    }
}
