/*
 * Turns an index into the key of the list at that position in items.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.network.BuboShoppingList

internal class ShoppingListsPanelKey(
    private val key: (BuboShoppingList) -> Any,
    private val items: List<BuboShoppingList>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
