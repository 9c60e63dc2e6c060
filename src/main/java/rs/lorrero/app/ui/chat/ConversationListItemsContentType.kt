/*
 * Turns an index into a content type by applying contentType to the conversation at that index in
 * items.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.network.BuboConversation

internal class ConversationListItemsContentType(
    private val contentType: (BuboConversation) -> Any?,
    private val items: List<BuboConversation>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(
        items[index]
    )
}
