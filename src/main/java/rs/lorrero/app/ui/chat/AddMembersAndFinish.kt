/*
 * Adds the selected users to the chosen conversation and calls onDone when that succeeds.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboSearchUser

internal suspend fun addMembersAndFinish(
    chatController: BuboChatController,
    selectedConversation: BuboConversation,
    selectedUsers: List<BuboSearchUser>,
    onDone: () -> Unit
) {
    chatController.addConversationMembers(selectedConversation.id, selectedUsers)
    // memberError is read after the suspend call returns, and a non-null value skips onDone.
    if (chatController.state.value.memberError == null) onDone()
}
