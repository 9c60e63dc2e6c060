/*
 * Suspending pass-through that asks the threads controller to delete its selected thread.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.threads.BuboThreadsController

suspend fun deleteSelectedThread(threadsController: BuboThreadsController) {
    threadsController.deleteSelectedThread()
}
