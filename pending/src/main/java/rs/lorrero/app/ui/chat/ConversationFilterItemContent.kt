package rs.lorrero.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

import rs.lorrero.app.data.chat.BuboConversationListFilter

/**
 * Renders the chip for items[index]. An index outside items throws.
 */
class ConversationFilterItemContent(
    private val items: List<BuboConversationListFilter>,
    private val filterCounts: Map<BuboConversationListFilter, Int>,
    private val selectedFilter: BuboConversationListFilter,
    private val onFilterSelected: (BuboConversationListFilter) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        val filter = items[index]
        // A filter that is absent from filterCounts shows zero. The chip is selected only when it
        // equals selectedFilter.
        return ConversationFilterChip(
            label = conversationFilterLabel(filter, composer, 0),
            count = filterCounts[filter] ?: 0,
            selected = selectedFilter == filter,
            onClick = {
                onFilterSelected(filter)
            },
            composer,
            0
        )
    }
}
