/*
 * Suspends while the chat controller creates a shopping list with this name.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

internal suspend fun createShoppingListNamed(controller: BuboChatController, name: String) {
    controller.createShoppingList(name)
}
