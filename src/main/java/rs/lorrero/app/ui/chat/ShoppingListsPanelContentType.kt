/*
 * Turns an index into the content type of the list at that position in items.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.network.BuboShoppingList

internal class ShoppingListsPanelContentType(
    private val contentType: (BuboShoppingList) -> Any?,
    private val items: List<BuboShoppingList>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
