/*
 * Turns a per-item key function into an index-based one. The index must lie within items, or the
 * list access throws.
 */
package rs.lorrero.app.ui.chat

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
