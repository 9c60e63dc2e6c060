/*
 * Binds one pending send to the dismiss callback and passes only its local id when invoked.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboPendingSend

internal class DismissPendingSend(
    private val onDismissPendingSend: (Long) -> Unit,
    private val pendingSend: BuboPendingSend
) : () -> Unit {
    override fun invoke() {
        onDismissPendingSend(pendingSend.localId)
    }
}
