/*
 * Runs BuboChatNotificationWorker as one uniquely named periodic job every 15 minutes, and only
 * while a network connection is available. Failed runs retry with exponential backoff starting at
 * 5 minutes. Calling cancel stops the job and clears BuboChatNotificationStore.
 */
package rs.lorrero.app.data.notifications

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class BuboChatNotificationScheduler(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val workManager = WorkManager.getInstance(appContext)

    fun schedule() {
        val request = PeriodicWorkRequestBuilder<BuboChatNotificationWorker>(
            CHECK_INTERVAL_MINUTES,
            TimeUnit.MINUTES,
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                BACKOFF_DELAY_MINUTES,
                TimeUnit.MINUTES,
            )
            .build()

        // UPDATE keeps an already enqueued job and applies the new request to it, so calling
        // schedule repeatedly does not create duplicates.
        workManager.enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun cancel() {
        workManager.cancelUniqueWork(UNIQUE_WORK_NAME)
        // The store is cleared together with the cancelled work, so nothing it holds carries over
        // into a later schedule.
        BuboChatNotificationStore(appContext).clear()
    }

    private companion object {
        const val UNIQUE_WORK_NAME = "bubo_chat_notification_poll"
        const val CHECK_INTERVAL_MINUTES = 15L
        const val BACKOFF_DELAY_MINUTES = 5L
    }
}
