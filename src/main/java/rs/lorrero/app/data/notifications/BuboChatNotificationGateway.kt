/*
 * Posts and cancels BUBO notifications for conversations and thread replies, all on one channel.
 * Each show method first creates the channel and then returns quietly if posting is not allowed.
 * Otherwise it builds a notification whose tap opens MainActivity with the relevant ids as extras,
 * and posts it under a tag plus an id offset from a fixed base. The clear methods rebuild that
 * same tag and id, so posting and cancelling must keep using the same id derivation.
 */
package rs.lorrero.app.data.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import rs.lorrero.app.MainActivity
import rs.lorrero.app.R
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboThreadNotification

class BuboChatNotificationGateway(
    private val context: Context,
) {
    private val appContext = context.applicationContext
    private val notificationManager = NotificationManagerCompat.from(appContext)

    /**
     * Creating a channel that already exists does not make a second one, so both show methods can
     * call this before every post.
     */
    fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "BUBO updates",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "New BUBO messages and thread replies"
        }

        val manager = appContext.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    fun hasNotificationPermission(): Boolean {
        // Before Android 13 (TIRAMISU) no runtime grant is needed, so the result is true there
        // whatever the manifest says.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
    }

    fun showNewMessage(conversation: BuboConversation) {
        ensureChannel()
        if (!hasNotificationPermission()) return

        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bubo_notification)
            .setContentTitle(conversation.name.ifBlank { "BUBO" })
            .setContentText(notificationBody(conversation))
            .setStyle(NotificationCompat.BigTextStyle().bigText(notificationBody(conversation)))
            .setContentIntent(openConversationIntent(conversation.id))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // A conversation always maps to the same id, so a newer message replaces its earlier
        // notification instead of stacking.
        notificationManager.notify(CONVERSATION_TAG, conversationNotificationId(conversation.id), notification)
    }

    fun showThreadNotification(notification: BuboThreadNotification) {
        // Stops early for a missing or non-positive thread id, a non-positive notification id, or
        // an item already read.
        if (notification.threadId == null || notification.threadId <= 0 || notification.id <= 0 || notification.isRead) return
        ensureChannel()
        if (!hasNotificationPermission()) return

        val title = notification.threadTitle.ifBlank { "BUBO Threads" }
        // The body falls back in order: the label, then "<actor> replied", then a generic line.
        val body = notification.label.ifBlank {
            if (notification.actorUsername.isNotBlank()) {
                "${notification.actorUsername} replied"
            } else {
                "New thread activity"
            }
        }

        val androidNotification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_bubo_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openThreadIntent(notification.threadId, notification.id))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SOCIAL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Each thread notification gets its own id, so several replies can be shown side by side.
        notificationManager.notify(THREAD_TAG, threadNotificationId(notification.id), androidNotification)
    }

    fun clearConversation(conversationId: Int) {
        // There is no guard here, so a negative id is coerced to 0 and cancels id 10_000.
        notificationManager.cancel(CONVERSATION_TAG, conversationNotificationId(conversationId))
    }

    fun clearThreadNotification(notificationId: Int) {
        // showThreadNotification never posts a non-positive id, so there is nothing to cancel.
        if (notificationId <= 0) return
        notificationManager.cancel(THREAD_TAG, threadNotificationId(notificationId))
    }

    fun clearThreadNotifications(notificationIds: Iterable<Int>) {
        notificationIds.forEach { clearThreadNotification(it) }
    }

    private fun openConversationIntent(conversationId: Int): PendingIntent {
        val intent = Intent(appContext, MainActivity::class.java).apply {
            // Putting the id in the action keeps intents for different conversations from
            // matching, since extras are not compared when a PendingIntent is looked up.
            action = "$ACTION_OPEN_CONVERSATION:$conversationId"
            putExtra(EXTRA_CONVERSATION_ID, conversationId)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // The conversation id doubles as the request code, and FLAG_UPDATE_CURRENT refreshes the
        // extras when a matching PendingIntent already exists.
        return PendingIntent.getActivity(
            appContext,
            conversationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun openThreadIntent(threadId: Int, notificationId: Int): PendingIntent {
        val intent = Intent(appContext, MainActivity::class.java).apply {
            action = "$ACTION_OPEN_THREAD:$threadId:$notificationId"
            putExtra(EXTRA_THREAD_ID, threadId)
            putExtra(EXTRA_THREAD_NOTIFICATION_ID, notificationId)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // The request code is offset by the thread base: notification 7 gives 20_007.
        return PendingIntent.getActivity(
            appContext,
            notificationId + THREAD_NOTIFICATION_BASE_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Maps known placeholder previews to short labels after trimming and ignoring case. For
     * example, " image attachment " becomes "Photo", and an all-space preview becomes "New
     * message".
     */
    private fun notificationBody(conversation: BuboConversation): String {
        val preview = conversation.preview.trim()
        return when {
            preview.isBlank() -> "New message"
            preview.equals("Image attachment", ignoreCase = true) -> "Photo"
            preview.equals("Deleted message", ignoreCase = true) -> "Message deleted"
            else -> preview
        }
    }

    private fun conversationNotificationId(conversationId: Int): Int {
        // Conversation 42 gives 10_042, and any negative id collapses to 10_000.
        return CONVERSATION_NOTIFICATION_BASE_ID + conversationId.coerceAtLeast(0)
    }

    private fun threadNotificationId(notificationId: Int): Int {
        return THREAD_NOTIFICATION_BASE_ID + notificationId.coerceAtLeast(0)
    }

    companion object {
        private const val ACTION_OPEN_CONVERSATION = "rs.lorrero.app.action.OPEN_CONVERSATION"
        private const val ACTION_OPEN_THREAD = "rs.lorrero.app.action.OPEN_THREAD"
        /**
         * These extra keys are public so code outside this class can read the ids back from the
         * opening intent.
         */
        const val EXTRA_CONVERSATION_ID = "rs.lorrero.app.extra.CONVERSATION_ID"
        const val EXTRA_THREAD_ID = "rs.lorrero.app.extra.THREAD_ID"
        const val EXTRA_THREAD_NOTIFICATION_ID = "rs.lorrero.app.extra.THREAD_NOTIFICATION_ID"

        /**
         * Changing this value would create a separate channel, and any settings the user chose for
         * the old one would not carry over.
         */
        private const val CHANNEL_ID = "bubo_chat_messages"
        private const val CONVERSATION_NOTIFICATION_BASE_ID = 10_000
        private const val THREAD_NOTIFICATION_BASE_ID = 20_000
        // Tags keep conversation 10_005 and thread notification 5 apart, though both map to 20_005.
        private const val CONVERSATION_TAG = "conversation"
        private const val THREAD_TAG = "thread"
    }
}
