/*
 * Sends a reply through the threads controller, then calls refreshShellNotificationBadges with the
 * summary repository, the notification store and two Compose MutableState holders for the unread
 * count and the unread list. Both calls run one after the other in the same coroutine.
 */
package rs.lorrero.app.ui.auth

import androidx.compose.runtime.MutableState

import rs.lorrero.app.data.network.BuboThreadNotification
import rs.lorrero.app.data.notifications.BuboChatNotificationStore
import rs.lorrero.app.data.notifications.BuboNotificationSummaryRepository
import rs.lorrero.app.data.threads.BuboThreadsController

suspend fun sendThreadReplyAndRefresh(
    threadsController: BuboThreadsController,
    content: String,
    notificationSummaryRepository: BuboNotificationSummaryRepository,
    notificationStore: BuboChatNotificationStore,
    unreadThreadNotificationCount: MutableState<Int>,
    unreadThreadNotifications: MutableState<List<BuboThreadNotification>>
) {
    threadsController.sendReply(content)
    // Starts only after sendReply returns; if sendReply throws, the refresh is skipped.
    refreshShellNotificationBadges(
        notificationSummaryRepository,
        notificationStore,
        unreadThreadNotificationCount,
        unreadThreadNotifications
    )
}
