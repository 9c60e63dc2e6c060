/*
 * Draws the conversation at the given index as a ConversationRow. It looks up the row's pinned
 * flag and saved draft in the chat UI state by conversation id, and reads the current search text
 * from shared mutable state. A tap passes the conversation to the selection callback. A long press
 * first signals that the action menu opened, then stores the pressed conversation in the shared
 * actionConversation holder.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import rs.lorrero.app.data.chat.BuboChatUiState
import rs.lorrero.app.data.network.BuboConversation

@Composable
internal fun LazyItemScope.ConversationListItem(
    items: List<BuboConversation>,
    index: Int,
    state: BuboChatUiState,
    showArchived: Boolean,
    onSelectConversation: (BuboConversation) -> Unit,
    onConversationActionOpened: () -> Unit,
    conversationSearchQuery: MutableState<String>,
    actionConversation: MutableState<BuboConversation?>
) {
    // The index must lie within items, or items[index] throws IndexOutOfBoundsException.
    val conversation = items[index]
    ConversationRow(
        conversation = conversation,
        isPinned = conversation.id in state.pinnedConversationIds,
        showArchived = showArchived,
        draft = state.messageDrafts[conversation.id].orEmpty(),
        query = conversationSearchQuery.value,
        onClick = { onSelectConversation(conversation) },
        onLongPress = {
            onConversationActionOpened()
            actionConversation.value = conversation
        }
    )
}
