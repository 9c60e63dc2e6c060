/*
 * Polls the backend once for chat conversations and thread notifications, but only while a session
 * cookie exists for the current base URL. Each successful response is compared with the snapshot
 * saved in the store, notifications are shown for the new entries, and the response then becomes
 * the next snapshot. Thread notifications are fetched only after the conversation request
 * succeeds. A 401 from either request clears the store.
 */
package rs.lorrero.app.data.notifications

import android.content.Context
import rs.lorrero.app.data.chat.BuboChatGateway
import rs.lorrero.app.data.network.BuboApiClient
import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboBackendPreferences
import rs.lorrero.app.data.network.BuboCookieJar

/**
 * Gateways come from factories that are invoked on every poll, so each poll builds fresh
 * repositories.
 */
class BuboBackgroundChatNotifier(
    context: Context,
    private val appContext: Context = context.applicationContext,
    private val chatGatewayFactory: () -> BuboChatGateway = { BuboApiClient.createChatRepository(appContext) },
    private val notificationSummaryRepositoryFactory: () -> BuboNotificationSummaryRepository = {
        BuboApiClient.createNotificationSummaryRepository(appContext)
    },
    private val cookieJar: BuboCookieJar = BuboCookieJar(appContext),
    private val backendPreferences: BuboBackendPreferences = BuboBackendPreferences(appContext),
    private val store: BuboChatNotificationStore = BuboChatNotificationStore(appContext),
    private val notificationGateway: BuboChatNotificationGateway = BuboChatNotificationGateway(appContext)
) {

    suspend fun pollOnce() {
        // With no cookie, no request is made and the stored snapshots are dropped.
        if (!hasSessionCookie()) {
            store.clear()
            return
        }

        when (val result = chatGatewayFactory().conversations()) {
            is BuboApiResult.Success -> {
                val previous = store.loadConversations()
                val activeConversationId = store.loadActiveConversationId()
                // The conversation that is currently open never raises a notification.
                val newMessages = buboNewMessageNotificationCandidates(
                    previous = previous,
                    current = result.data,
                    mutedConversationIds = setOfNotNull(activeConversationId)
                )
                newMessages.forEach(notificationGateway::showNewMessage)
                // The snapshot is saved after the notifications are shown, so a conversation whose
                // unread count and preview stay unchanged does not notify again on the next poll.
                store.saveConversations(markActiveConversationRead(result.data, activeConversationId))
                // Runs only on conversation success, so a failed conversation fetch also skips
                // thread notifications for this poll.
                pollThreadNotifications()
            }
            is BuboApiResult.Failure -> {
                // Other failure codes leave the snapshot in place, so the next successful poll
                // still compares against it.
                if (result.code == HTTP_UNAUTHORIZED) {
                    store.clear()
                }
            }
        }
    }

    private fun hasSessionCookie(): Boolean {
        return !cookieJar.cookieHeaderFor(backendPreferences.currentBaseUrl()).isNullOrBlank()
    }

    private suspend fun pollThreadNotifications() {
        when (val result = notificationSummaryRepositoryFactory().unreadSummary()) {
            is BuboApiResult.Success -> {
                val previous = store.loadThreadNotifications()
                val newNotifications = buboNewThreadNotificationCandidates(
                    previous = previous,
                    current = result.data.threadNotifications
                )
                newNotifications.forEach(notificationGateway::showThreadNotification)
                store.saveThreadNotifications(result.data.threadNotifications)
            }
            is BuboApiResult.Failure -> {
                if (result.code == HTTP_UNAUTHORIZED) {
                    store.clear()
                }
            }
        }
    }

    companion object {
        /**
         * 4_000 ms is four seconds.
         */
        const val FAST_BACKGROUND_POLL_INTERVAL_MS: Long = 4_000
        private const val HTTP_UNAUTHORIZED = 401
    }
}
