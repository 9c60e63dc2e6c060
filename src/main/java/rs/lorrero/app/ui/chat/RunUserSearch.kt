/*
 * Suspending shorthand that passes the query string unchanged to the controller's searchUsers.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

internal suspend fun BuboChatController.runUserSearch(
    query: String
) {
    searchUsers(query)
}
