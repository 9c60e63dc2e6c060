/*
 * Suspending entry point that hands the summary repository, the notification store and both
 * unread-thread Compose states unchanged to refreshShellNotificationBadges. It does not load or
 * select threads.
 */
package rs.lorrero.app.ui.auth

import androidx.compose.runtime.MutableState

import rs.lorrero.app.data.network.BuboThreadNotification
import rs.lorrero.app.data.notifications.BuboChatNotificationStore
import rs.lorrero.app.data.notifications.BuboNotificationSummaryRepository

internal suspend fun refreshBadges(
    notificationSummaryRepository: BuboNotificationSummaryRepository,
    notificationStore: BuboChatNotificationStore,
    unreadThreadNotificationCount: MutableState<Int>,
    unreadThreadNotifications: MutableState<List<BuboThreadNotification>>,
) {
    // Named arguments keep the count and list states matched even though callers pass them in
    // different orders.
    refreshShellNotificationBadges(
        notificationSummaryRepository = notificationSummaryRepository,
        notificationStore = notificationStore,
        unreadThreadNotificationCount = unreadThreadNotificationCount,
        unreadThreadNotifications = unreadThreadNotifications,
    )
}
