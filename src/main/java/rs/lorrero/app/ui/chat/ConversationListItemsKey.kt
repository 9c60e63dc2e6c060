/*
 * Turns an index into a key by applying key to the conversation at that index in items.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.network.BuboConversation

internal class ConversationListItemsKey(
    private val key: (BuboConversation) -> Any,
    private val items: List<BuboConversation>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(
        items[index]
    )
}
