/*
 * Marks an item as purchased or not purchased by handing the whole item and the new flag to the
 * chat controller.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboShoppingListItem

internal suspend fun updateShoppingListItemState(
    controller: BuboChatController,
    item: BuboShoppingListItem,
    isPurchased: Boolean
) {
    controller.updateShoppingListItem(item, isPurchased)
}
