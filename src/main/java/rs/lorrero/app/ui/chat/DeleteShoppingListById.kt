/*
 * Suspends while the chat controller deletes the shopping list with this id.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

internal suspend fun deleteShoppingListById(controller: BuboChatController, shoppingListId: Int) {
    controller.deleteShoppingList(shoppingListId)
}
