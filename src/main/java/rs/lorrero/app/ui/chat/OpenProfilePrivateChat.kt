/*
 * Starts a private chat from a shown user profile. On success it dismisses the profile and sets
 * showConversationInfo to false.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.runtime.MutableState
import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboPublicUserProfile

internal suspend fun openProfilePrivateChat(
    chatController: BuboChatController,
    profile: BuboPublicUserProfile,
    dismissUserProfile: () -> Unit,
    showConversationInfo: MutableState<Boolean>
) {
    chatController.openPrivateChat(profile.username)
    // Both are closed together, and on error neither one closes.
    if (chatController.state.value.openChatError == null) {
        dismissUserProfile()
        showConversationInfo.value = false
    }
}
