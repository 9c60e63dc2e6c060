/*
 * Polls the server in a WorkManager coroutine job and posts chat and thread notifications. After a
 * session check, it compares the fetched conversations, then the unread summary's thread
 * notifications, against snapshots in BuboChatNotificationStore. It shows what is new through
 * BuboChatNotificationGateway and saves the fresh snapshot for the next run. Any 401 cancels the
 * scheduled job.
 */
package rs.lorrero.app.data.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import rs.lorrero.app.data.network.BuboApiClient
import rs.lorrero.app.data.network.BuboApiResult

class BuboChatNotificationWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(context, workerParameters) {
    override suspend fun doWork(): Result {
        val authRepository = BuboApiClient.createAuthRepository(applicationContext)
        when (val sessionResult = authRepository.me()) {
            is BuboApiResult.Failure -> {
                // A 401 stops future runs, yet every session failure still returns success, so no
                // retry is scheduled.
                if (sessionResult.code == HTTP_UNAUTHORIZED) {
                    BuboChatNotificationScheduler(applicationContext).cancel()
                }
                return Result.success()
            }

            is BuboApiResult.Success -> Unit
        }

        // These are assigned only in the Success branch; the Failure branch always returns, so
        // both are definitely set when the summary step reads them.
        val store: BuboChatNotificationStore
        val gateway: BuboChatNotificationGateway
        val chatRepository = BuboApiClient.createChatRepository(applicationContext)
        when (val conversationsResult = chatRepository.conversations()) {
            is BuboApiResult.Success -> {
                store = BuboChatNotificationStore(applicationContext)
                val previousConversations = store.loadConversations()
                val activeConversationId = store.loadActiveConversationId()
                val currentConversations = conversationsResult.data
                gateway = BuboChatNotificationGateway(applicationContext)

                buboNewMessageNotificationCandidates(
                    previous = previousConversations,
                    current = currentConversations,
                    mutedConversationIds = setOfNotNull(activeConversationId),
                ).forEach(gateway::showNewMessage)
                // This runs after the notifications are shown, so the saved list becomes the
                // baseline the next run compares against.
                store.saveConversations(markActiveConversationRead(currentConversations, activeConversationId))
            }

            is BuboApiResult.Failure -> {
                if (conversationsResult.code == HTTP_UNAUTHORIZED) {
                    BuboChatNotificationScheduler(applicationContext).cancel()
                    return Result.success()
                }

                // Nothing is saved on this path, so the old snapshot stays the baseline for the
                // retried run.
                return Result.retry()
            }
        }

        val summaryRepository = BuboApiClient.createNotificationSummaryRepository(applicationContext)
        when (val summaryResult = summaryRepository.unreadSummary()) {
            is BuboApiResult.Success -> {
                val previous = store.loadThreadNotifications()
                val current = summaryResult.data.threadNotifications

                buboNewThreadNotificationCandidates(previous, current).forEach(gateway::showThreadNotification)
                store.saveThreadNotifications(current)
            }

            is BuboApiResult.Failure -> {
                // Summary failures never retry, and the stored thread snapshot is left unchanged.
                if (summaryResult.code == HTTP_UNAUTHORIZED) {
                    BuboChatNotificationScheduler(applicationContext).cancel()
                }
            }
        }

        return Result.success()
    }

    private companion object {
        private const val HTTP_UNAUTHORIZED = 401
    }
}
