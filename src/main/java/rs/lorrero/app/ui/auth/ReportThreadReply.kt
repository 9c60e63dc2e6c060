/*
 * Reports a thread reply with a reason code and note.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.network.BuboThreadComment
import rs.lorrero.app.data.threads.BuboThreadsController

suspend fun reportThreadReply(
    controller: BuboThreadsController,
    comment: BuboThreadComment,
    reasonCode: String,
    note: String,
    onDone: () -> Unit,
) {
    controller.reportReply(comment.id, reasonCode, note)
    // Checked after reportReply returns, and a non-null error skips onDone.
    if (controller.state.value.threadActionError == null) {
        onDone()
    }
}
