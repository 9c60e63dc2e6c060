/*
 * Blocks or unblocks private chat for a conversation, as shouldBlock says, by passing both
 * straight to the controller.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboConversation

internal suspend fun setConversationChatBlocked(
    chatController: BuboChatController,
    conversation: BuboConversation,
    shouldBlock: Boolean
) {
    chatController.setPrivateChatBlocked(conversation, shouldBlock)
}
