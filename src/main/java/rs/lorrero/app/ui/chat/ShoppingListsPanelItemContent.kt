/*
 * Renders a selector chip for the list at an index, marking it selected when its id matches the
 * selected list's id; a null selection leaves every chip unselected.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import rs.lorrero.app.data.network.BuboShoppingList

// Selector chip content for each list in the shopping lists panel.
internal class ShoppingListsPanelItemContent(
    private val items: List<BuboShoppingList>,
    private val selectedList: BuboShoppingList?,
    private val onActionOpened: () -> Unit,
    private val onSelectList: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val list = items[index]
        ShoppingListSelectorChip(
            list = list,
            isSelected = selectedList?.id == list.id,
            onClick = remember(onActionOpened, onSelectList, list) {
                {
                    // onActionOpened runs before the selection callback, which receives the list
                    // id rather than the list.
                    onActionOpened()
                    onSelectList(list.id)
                }
            },
        )
    }
}
