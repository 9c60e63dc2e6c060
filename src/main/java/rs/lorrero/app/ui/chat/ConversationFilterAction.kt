/*
 * Binds a filter to its selection callback as a no-argument function that reports that filter when
 * invoked.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboConversationListFilter

internal class ConversationFilterAction(
    private val onFilterSelected: (BuboConversationListFilter) -> Unit,
    private val filter: BuboConversationListFilter
) : () -> Unit {
    override fun invoke() {
        onFilterSelected(filter)
    }
}
