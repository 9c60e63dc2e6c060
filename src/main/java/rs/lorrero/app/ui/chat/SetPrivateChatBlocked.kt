/*
 * Forwards the whole conversation and the shouldBlock flag to the controller's
 * setPrivateChatBlocked.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboConversation

suspend fun setPrivateChatBlocked(
    controller: BuboChatController,
    conversation: BuboConversation,
    shouldBlock: Boolean,
) {
    controller.setPrivateChatBlocked(conversation, shouldBlock)
}
