/*
 * Suspends while the controller loads messages; nothing is returned to the caller.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

suspend fun loadMessages(controller: BuboChatController) {
    controller.loadMessages()
}
