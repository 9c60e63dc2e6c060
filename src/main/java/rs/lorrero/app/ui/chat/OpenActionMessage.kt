/*
 * Opens the action menu for a message. The caller's hook runs first, and then the message is
 * stored in the shared state that holds the selected action message.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.runtime.MutableState
import rs.lorrero.app.data.network.BuboMessage

internal class OpenActionMessage(
    private val onActionOpened: () -> Unit,
    private val message: BuboMessage,
    private val actionMessage: MutableState<BuboMessage?>
) : () -> Unit {
    override fun invoke() {
        onActionOpened()
        actionMessage.value = message
    }
}
