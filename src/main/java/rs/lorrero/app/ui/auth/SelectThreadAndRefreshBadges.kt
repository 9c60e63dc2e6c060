/*
 * Handles choosing a thread in three awaited steps: clear that thread's notifications locally,
 * select it in the threads controller, then refresh the shell's notification badges. The unread
 * list and unread count states are shared by the clearing step and the refreshing step.
 */
package rs.lorrero.app.ui.auth

import androidx.compose.runtime.MutableState

import rs.lorrero.app.data.network.BuboThreadListItem
import rs.lorrero.app.data.network.BuboThreadNotification
import rs.lorrero.app.data.notifications.BuboChatNotificationGateway
import rs.lorrero.app.data.notifications.BuboChatNotificationStore
import rs.lorrero.app.data.notifications.BuboNotificationSummaryRepository
import rs.lorrero.app.data.threads.BuboThreadsController

internal suspend fun selectThreadAndRefreshBadges(
    thread: BuboThreadListItem,
    threadsController: BuboThreadsController,
    notificationGateway: BuboChatNotificationGateway,
    notificationStore: BuboChatNotificationStore,
    unreadThreadNotifications: MutableState<List<BuboThreadNotification>>,
    unreadThreadNotificationCount: MutableState<Int>,
    notificationSummaryRepository: BuboNotificationSummaryRepository,
) {
    // Runs before selection and is keyed by thread.id, so the badge refresh at the end starts
    // after this thread's notifications are cleared.
    clearThreadNotificationsLocally(
        notificationGateway = notificationGateway,
        notificationStore = notificationStore,
        unreadThreadNotifications = unreadThreadNotifications,
        unreadThreadNotificationCount = unreadThreadNotificationCount,
        threadId = thread.id,
    )
    threadsController.selectThread(thread)
    // Runs last, so the badges are recomputed after both the clear and the selection.
    refreshShellNotificationBadges(
        notificationSummaryRepository = notificationSummaryRepository,
        notificationStore = notificationStore,
        unreadThreadNotificationCount = unreadThreadNotificationCount,
        unreadThreadNotifications = unreadThreadNotifications,
    )
}
