/*
 * Adapts a per-item content-type function to the index-based form a lazy list expects, looking the
 * item up in the captured timeline list.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboMessageTimelineItem

internal class MessageItemContentType(
    private val contentType: (BuboMessageTimelineItem) -> Any?,
    private val items: List<BuboMessageTimelineItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
