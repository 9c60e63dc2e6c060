/*
 * Draws the conversation filter chip for one lazy list index. It gives the chip that filter's
 * count and whether it is selected, and its click reports the filter to the selection callback.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import rs.lorrero.app.data.chat.BuboConversationListFilter

class ConversationFilterItemContent(
    private val items: List<BuboConversationListFilter>,
    private val filterCounts: Map<BuboConversationListFilter, Int>,
    private val selectedFilter: BuboConversationListFilter,
    private val onFilterSelected: (BuboConversationListFilter) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or this lookup throws.
        val filter = items[index]
        // A filter with no entry in filterCounts shows 0, and the chip counts as selected when it
        // equals selectedFilter.
        return ConversationFilterChip(
            label = conversationFilterLabel(filter),
            count = filterCounts[filter] ?: 0,
            selected = selectedFilter == filter,
            onClick = ConversationFilterAction(onFilterSelected, filter)
        )
    }
}
