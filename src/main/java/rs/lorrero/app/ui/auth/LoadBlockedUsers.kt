/*
 * Clears the conversation action error, then loads the blocked private-chat users, in that fixed
 * order.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.chat.BuboChatController

suspend fun loadBlockedUsers(chatController: BuboChatController) {
    chatController.clearConversationActionError()
    chatController.loadBlockedPrivateChatUsers()
}
