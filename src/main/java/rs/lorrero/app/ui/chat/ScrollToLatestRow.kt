/*
 * Animates the list to its last row, then records that row's key as the newest seen and clears the
 * pending newest key.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal class ScrollToLatestRow(
    private val listState: LazyListState,
    private val timelineRowCount: Int,
    private val latestRowKey: String,
    private val newestSeenRowKey: MutableState<String?>,
    private val pendingNewestRowKey: MutableState<String?>
) {
    suspend fun invoke() {
        // This suspends until the animation finishes, so the keys update only after scrolling
        // ends. Cancelling the coroutine here skips both updates.
        listState.animateScrollToItem(timelineRowCount - 1)
        newestSeenRowKey.value = latestRowKey
        pendingNewestRowKey.value = null
    }
}
