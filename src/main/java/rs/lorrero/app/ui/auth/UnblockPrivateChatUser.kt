/*
 * Unblocks a private-chat user by setting their blocked flag to false through the chat controller.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboBlockedPrivateChatUser

suspend fun unblockPrivateChatUser(
    chatController: BuboChatController,
    blockedUser: BuboBlockedPrivateChatUser,
) {
    // The whole blocked-user record is passed, not just an id.
    chatController.setPrivateChatBlocked(blockedUser, false)
}
