/*
 * Edits a thread reply through the threads controller, sending only the comment's id and the new
 * content.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.network.BuboThreadComment
import rs.lorrero.app.data.threads.BuboThreadsController

suspend fun editThreadReply(
    controller: BuboThreadsController,
    comment: BuboThreadComment,
    content: String,
) {
    controller.editReply(comment.id, content)
}
