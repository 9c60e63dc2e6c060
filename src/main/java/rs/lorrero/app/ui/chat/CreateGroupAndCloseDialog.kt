/*
 * Creates a named group conversation with the selected users and hides the new-chat dialog when
 * creation reports no error.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.runtime.MutableState
import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboSearchUser

internal suspend fun createGroupAndCloseDialog(
    chatController: BuboChatController,
    groupName: String,
    selectedUsers: List<BuboSearchUser>,
    showNewChatDialog: MutableState<Boolean>
) {
    chatController.createGroupConversation(groupName, selectedUsers)
    // A non-null groupChatError keeps the dialog shown.
    if (chatController.state.value.groupChatError == null) showNewChatDialog.value = false
}
