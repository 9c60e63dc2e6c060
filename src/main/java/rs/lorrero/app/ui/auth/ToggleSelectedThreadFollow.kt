/*
 * Suspending pass-through to the threads controller's toggleSelectedThreadFollow, with no
 * arguments.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.threads.BuboThreadsController

suspend fun toggleSelectedThreadFollow(threadsController: BuboThreadsController) {
    threadsController.toggleSelectedThreadFollow()
}
