/*
 * Turns a per-item key function into an index-based key lookup over the captured timeline list,
 * for use by a lazy list.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboMessageTimelineItem

internal class MessageItemKey(
    private val key: (BuboMessageTimelineItem) -> Any,
    private val items: List<BuboMessageTimelineItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
