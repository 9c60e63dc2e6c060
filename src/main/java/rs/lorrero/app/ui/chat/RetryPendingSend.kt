/*
 * Retries a pending send by its local id, and also wraps that retry as a no-argument callback tied
 * to one pending send.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.chat.BuboPendingSend

suspend fun retryPendingSend(controller: BuboChatController, localId: Long) {
    controller.retryPendingSend(localId)
}

/**
 * Binds one pending send to an id-taking callback, so callers can pass it around as a plain () ->
 * Unit.
 */
internal class RetryPendingSend(
    private val onRetryPendingSend: (Long) -> Unit,
    private val pendingSend: BuboPendingSend
) : () -> Unit {
    override fun invoke() {
        onRetryPendingSend(pendingSend.localId)
    }
}
