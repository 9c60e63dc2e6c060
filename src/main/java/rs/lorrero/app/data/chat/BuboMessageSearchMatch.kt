/*
 * Points to a search hit by message id and its position in the searched list.
 */
package rs.lorrero.app.data.chat

data class BuboMessageSearchMatch(
    val messageId: Int,
    val messageIndex: Int,
)
