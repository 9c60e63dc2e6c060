/*
 * Opens a conversation in four steps, run one after another. It clears the conversation's
 * notification through the gateway and marks it read in the store. It then turns off the shared
 * show-archived flag and finally hands the conversation to the chat controller for selection.
 * Because the function suspends, it must be called from a coroutine or another suspend function.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.runtime.MutableState

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.notifications.BuboChatNotificationGateway
import rs.lorrero.app.data.notifications.BuboChatNotificationStore

internal suspend fun markReadAndSelectConversation(
    notificationGateway: BuboChatNotificationGateway,
    conversation: BuboConversation,
    notificationStore: BuboChatNotificationStore,
    chatController: BuboChatController,
    showArchivedConversations: MutableState<Boolean>
) {
    notificationGateway.clearConversation(conversation.id)
    notificationStore.markConversationRead(conversation.id)
    showArchivedConversations.value = false
    chatController.selectConversation(conversation)
}
