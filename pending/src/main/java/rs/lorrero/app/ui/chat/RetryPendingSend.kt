package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboChatController

suspend fun retryPendingSend(controller: BuboChatController, localId: Long) {
    // The local id is forwarded as is, with no lookup or validation here.
    controller.retryPendingSend(localId)
}
