/*
 * Suspends while the chat controller adds an item with this text to the given list.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

internal suspend fun addShoppingListItemTo(
    controller: BuboChatController,
    shoppingListId: Int,
    text: String
) {
    controller.addShoppingListItem(shoppingListId, text)
}
