/*
 * Suspending wrapper that passes a thread title and body on to the threads controller's
 * createThread.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.threads.BuboThreadsController

internal suspend fun createThread(
    threadsController: BuboThreadsController,
    title: String,
    body: String,
) {
    threadsController.createThread(title, body)
}
