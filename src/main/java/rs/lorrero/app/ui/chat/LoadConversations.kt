/*
 * Suspends while the controller loads conversations.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

suspend fun loadConversations(controller: BuboChatController) {
    controller.loadConversations()
}
