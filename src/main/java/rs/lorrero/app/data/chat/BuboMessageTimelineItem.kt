/*
 * A sealed set of timeline rows, so a when over it must cover date labels, the single shared
 * unread divider and messages.
 */
package rs.lorrero.app.data.chat

import rs.lorrero.app.data.network.BuboMessage

/**
 * One row of a conversation's timeline: a date label, the unread divider or a message.
 */
sealed interface BuboMessageTimelineItem {
    data class DateSeparator(val label: String) : BuboMessageTimelineItem

    data object UnreadDivider : BuboMessageTimelineItem

    data class MessageRow(val message: BuboMessage) : BuboMessageTimelineItem
}
