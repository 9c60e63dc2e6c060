/*
 * Turns an index into a key by applying key to the untyped item at that index.
 */
package rs.lorrero.app.ui.chat

internal class ConversationSearchAndFiltersItemsKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(
        items[index]
    )
}
