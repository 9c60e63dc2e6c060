/*
 * Maps an index to the key of that new-chat list item through the captured function.
 */
package rs.lorrero.app.ui.chat

internal class NewChatItemKey(
    private val key: (NewChatListItem) -> Any,
    private val items: List<NewChatListItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
