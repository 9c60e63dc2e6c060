package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.threads.BuboThreadsController

/**
 * onDone fires only if controller state shows no threadActionError after the report call.
 */
suspend fun reportSelectedThread(
    threadsController: BuboThreadsController,
    reasonCode: String,
    note: String,
    onDone: () -> Unit
) {
    threadsController.reportSelectedThread(reasonCode, note)
    // Only finish when the report went through without an action error.
    if (threadsController.state.value.threadActionError == null) {
        onDone()
    }
}
