/*
 * Passes a username to the controller to load that user's profile.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

internal suspend fun loadUserProfile(chatController: BuboChatController, username: String) {
    chatController.loadUserProfile(username)
}
