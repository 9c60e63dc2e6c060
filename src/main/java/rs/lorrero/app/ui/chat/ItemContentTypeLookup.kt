/*
 * Adapts a per-item content-type function to an index-based one by first fetching the item from
 * the list. An index outside items throws.
 */
package rs.lorrero.app.ui.chat

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
