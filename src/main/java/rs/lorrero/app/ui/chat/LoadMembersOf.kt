/*
 * Adds a suspending helper to the chat controller that loads a conversation's members, looked up
 * by the conversation's id.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboConversation

internal suspend fun BuboChatController.loadMembersOf(
    selectedConversation: BuboConversation
) {
    loadConversationMembers(
        selectedConversation.id
    )
}
