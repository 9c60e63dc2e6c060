/*
 * Loads the thread list, then refreshes the shell notification badges, writing the unread thread
 * count and thread updates into the given Compose states.
 */
package rs.lorrero.app.ui.auth

import androidx.compose.runtime.MutableState
import rs.lorrero.app.data.network.BuboThreadNotification
import rs.lorrero.app.data.notifications.BuboChatNotificationStore
import rs.lorrero.app.data.notifications.BuboNotificationSummaryRepository
import rs.lorrero.app.data.threads.BuboThreadsController

suspend fun loadThreadsAndBadges(
    controller: BuboThreadsController,
    repository: BuboNotificationSummaryRepository,
    store: BuboChatNotificationStore,
    threadUnreadCount: MutableState<Int>,
    threadUpdates: MutableState<List<BuboThreadNotification>>,
) {
    // Awaited before the badge refresh starts, so the two steps never overlap within one call.
    controller.loadThreads()
    refreshShellNotificationBadges(
        repository,
        store,
        threadUnreadCount,
        threadUpdates,
    )
}
