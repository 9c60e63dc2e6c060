/*
 * Suspends while the chat controller renames the shopping list with this id.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

internal suspend fun renameShoppingListTo(
    controller: BuboChatController,
    shoppingListId: Int,
    name: String
) {
    controller.renameShoppingList(shoppingListId, name)
}
