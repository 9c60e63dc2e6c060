/*
 * Maps an index to the content type of that new-chat list item through the captured function.
 */
package rs.lorrero.app.ui.chat

internal class NewChatItemContentType(
    private val contentType: (NewChatListItem) -> Any?,
    private val items: List<NewChatListItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
