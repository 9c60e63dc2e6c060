/*
 * Renders the item row at an index for a lazy list, wrapping the toggle and delete callbacks in
 * per-item lambdas.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import rs.lorrero.app.data.network.BuboShoppingListItem

// Row content for each item of the shopping list detail LazyColumn.
internal class ShoppingListDetailItemContent(
    private val items: List<BuboShoppingListItem>,
    private val canManage: Boolean,
    private val isBusy: Boolean,
    private val onToggleItem: (BuboShoppingListItem) -> Unit,
    private val onDeleteItem: (BuboShoppingListItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws.
        val item = items[index]
        // The lambdas are remembered per callback and item, so recomposition reuses the same
        // instance until either changes.
        ShoppingListItemRow(
            item = item,
            canManage = canManage,
            isBusy = isBusy,
            onToggle = remember(onToggleItem, item) { { onToggleItem(item) } },
            onDelete = remember(onDeleteItem, item) { { onDeleteItem(item) } },
        )
    }
}
