/*
 * Loads shopping lists for a conversation by passing only its id to the chat controller.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboConversation

internal suspend fun loadShoppingListsFor(controller: BuboChatController, conversation: BuboConversation) {
    controller.loadShoppingLists(conversation.id)
}
