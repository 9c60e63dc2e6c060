/*
 * Hands the whole item object, not just an id, to the chat controller for deletion.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboShoppingListItem

internal suspend fun deleteShoppingListItemFrom(
    controller: BuboChatController,
    item: BuboShoppingListItem
) {
    controller.deleteShoppingListItem(item)
}
