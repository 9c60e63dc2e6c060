/*
 * Deletes a thread reply by passing only the comment's id to the threads controller.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.network.BuboThreadComment
import rs.lorrero.app.data.threads.BuboThreadsController

suspend fun deleteThreadReply(
    controller: BuboThreadsController,
    comment: BuboThreadComment,
) {
    controller.deleteReply(comment.id)
}
