/*
 * Renders one row of a lazy chat timeline by index as a date separator, an unread divider or a
 * message bubble. The list, the search state and the callbacks are captured once at construction,
 * and invoke is then called with the item scope and an index. That index must be valid for the
 * same list the instance was built with.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import rs.lorrero.app.data.chat.BuboMessageTimelineItem
import rs.lorrero.app.data.chat.BuboSharedMediaItem
import rs.lorrero.app.data.network.BuboMessage
import rs.lorrero.app.data.network.BuboMessageAttachment
import rs.lorrero.app.data.network.BuboUser

internal class BuboChatMessageItem(
    private val items: List<BuboMessageTimelineItem>,
    private val user: BuboUser,
    private val messageSearchMatchIds: List<Int>,
    private val activeSearchMessageId: Int?,
    private val onActionOpened: () -> Unit,
    private val onReplyMessage: (BuboMessage) -> Unit,
    private val mediaViewerState: MutableState<BuboMediaViewerState?>,
    private val mediaItems: List<BuboSharedMediaItem>,
    private val onOpenAttachment: (BuboMessage, BuboMessageAttachment) -> Unit,
    private val actionMessage: MutableState<BuboMessage?>,
    private val messageSearchQuery: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is outside the captured list. UnreadDivider is matched
        // by equality, not by type, unlike the other two cases.
        when (val item = items[index]) {
            is BuboMessageTimelineItem.DateSeparator -> MessageDateSeparator(item.label)
            BuboMessageTimelineItem.UnreadDivider -> UnreadMessagesDivider()
            is BuboMessageTimelineItem.MessageRow -> {
                val message = item.message
                // A message counts as the user's own when its username equals the current user's
                // username. Any id in the match list is highlighted, while only the active id is
                // marked as the current result. The query text is read from state on each
                // composition.
                MessageBubble(
                    message = message,
                    isMine = message.username == user.username,
                    matchesSearch = message.id in messageSearchMatchIds,
                    isActiveSearchResult = message.id == activeSearchMessageId,
                    messageSearchQuery = messageSearchQuery.value,
                    // Deleted messages get no reply or action handlers
                    onReplyMessage = message.takeIf { !it.deleted }?.let { ReplyMessageAction(onActionOpened, onReplyMessage, it) },
                    onMediaClick = AttachmentTapHandler(mediaItems, message, onOpenAttachment, mediaViewerState),
                    onMessageClick = message.takeIf { !it.deleted }?.let { tappedMessage ->
                        OpenActionMessage(onActionOpened, tappedMessage, actionMessage)
                    }
                )
            }
        }
    }
}
