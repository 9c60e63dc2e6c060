/*
 * Resets the thread selection, reloads threads for the given scope, then refreshes the shell's
 * notification badges through the supplied Compose states. Each step is awaited before the next
 * begins.
 */
package rs.lorrero.app.ui.auth

import androidx.compose.runtime.MutableState

import rs.lorrero.app.data.network.BuboThreadNotification
import rs.lorrero.app.data.notifications.BuboChatNotificationStore
import rs.lorrero.app.data.notifications.BuboNotificationSummaryRepository
import rs.lorrero.app.data.threads.BuboThreadScope
import rs.lorrero.app.data.threads.BuboThreadsController

internal suspend fun loadThreadsAndRefreshBadges(
    threadsController: BuboThreadsController,
    threadScope: BuboThreadScope,
    notificationSummaryRepository: BuboNotificationSummaryRepository,
    notificationStore: BuboChatNotificationStore,
    unreadThreadNotificationCount: MutableState<Int>,
    unreadThreadNotifications: MutableState<List<BuboThreadNotification>>,
) {
    // Runs first, so the selection is reset before the new list is loaded.
    threadsController.clearSelectedThread()
    threadsController.loadThreads(threadScope)
    // Badges are refreshed only after loadThreads returns, because suspending calls in this body
    // run one after another.
    refreshShellNotificationBadges(
        notificationSummaryRepository = notificationSummaryRepository,
        notificationStore = notificationStore,
        unreadThreadNotificationCount = unreadThreadNotificationCount,
        unreadThreadNotifications = unreadThreadNotifications,
    )
}
