/*
 * Passes the search query unchanged to the controller's user search.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

internal suspend fun searchUsers(chatController: BuboChatController, query: String) {
    chatController.searchUsers(query)
}
