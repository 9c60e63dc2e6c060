/*
 * Loads a conversation's members through the controller, passing along only the conversation's id.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboConversation

suspend fun loadConversationMembers(controller: BuboChatController, conversation: BuboConversation) {
    controller.loadConversationMembers(conversation.id)
}
