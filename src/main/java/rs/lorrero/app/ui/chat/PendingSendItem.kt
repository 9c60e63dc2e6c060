/*
 * Renders one pending outgoing message by index as a bubble, with retry and dismiss handlers bound
 * to that item through wrapper objects.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import rs.lorrero.app.data.chat.BuboPendingSend

internal class PendingSendItem(
    private val items: List<BuboPendingSend>,
    private val onRetryPendingSend: (Long) -> Unit,
    private val onDismissPendingSend: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside the list captured at construction.
        val item = items[index]
        PendingMessageBubble(
            item = item,
            onRetry = RetryPendingSend(onRetryPendingSend, item),
            onDismiss = DismissPendingSend(onDismissPendingSend, item)
        )
    }
}
