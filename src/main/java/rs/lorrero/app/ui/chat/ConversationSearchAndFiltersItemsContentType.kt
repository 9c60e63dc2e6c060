/*
 * Turns an index into a content type by applying contentType to the untyped item at that index.
 */
package rs.lorrero.app.ui.chat

internal class ConversationSearchAndFiltersItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(
        items[index]
    )
}
