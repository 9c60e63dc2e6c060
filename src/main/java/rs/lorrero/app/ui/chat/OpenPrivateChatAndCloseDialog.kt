/*
 * Opens a private chat with the given username and closes the new-chat dialog only if
 * openChatError is null after the call.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.runtime.MutableState
import rs.lorrero.app.data.chat.BuboChatController

internal suspend fun openPrivateChatAndCloseDialog(
    chatController: BuboChatController,
    username: String,
    showNewChatDialog: MutableState<Boolean>
) {
    chatController.openPrivateChat(username)
    if (chatController.state.value.openChatError == null) showNewChatDialog.value = false
}
