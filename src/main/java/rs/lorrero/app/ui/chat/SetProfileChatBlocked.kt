/*
 * Blocks or unblocks private chat with a profile's user, as shouldBlock says, by handing both
 * straight to the controller.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboPublicUserProfile

internal suspend fun setProfileChatBlocked(
    chatController: BuboChatController,
    profile: BuboPublicUserProfile,
    shouldBlock: Boolean
) {
    chatController.setUserProfilePrivateChatBlocked(profile, shouldBlock)
}
