/*
 * Hands message text to the controller and suspends until that call returns.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

suspend fun sendMessage(controller: BuboChatController, message: String) {
    controller.sendMessage(message)
}
