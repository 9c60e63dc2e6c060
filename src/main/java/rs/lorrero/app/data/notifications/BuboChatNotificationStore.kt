/*
 * Persists chat state in one private SharedPreferences file: a conversation list and a
 * thread-notification list, each stored as a Gson JSON array under its own key, plus an active
 * conversation id stored as an int. Each list passes through a private snapshot class whose fields
 * all have defaults, so stored JSON missing a field still maps with zero, empty text, false or
 * null. The mark-read methods load the whole list, edit it and save it back, so they do nothing
 * until a save has stored something. Every write goes through apply, so it returns before the file
 * is written.
 */
package rs.lorrero.app.data.notifications

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboThreadNotification

class BuboChatNotificationStore private constructor(
    private val preferences: SharedPreferences,
    private val gson: Gson = Gson()
) {

    /**
     * Uses the application context so the store holds no Activity, and takes the primary
     * constructor's default Gson.
     */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
    )

    /**
     * Returns null when no snapshot is stored, so a saved empty list still counts as a snapshot.
     */
    fun loadConversations(): List<BuboConversation>? {
        val raw = preferences.getString(KEY_CONVERSATIONS, null) ?: return null

        return runCatching {
            // Malformed JSON makes Gson throw, and runCatching turns that into null, so a corrupt
            // entry reads as no snapshot. Gson returns null for empty input, which the same null
            // covers.
            gson.fromJson(raw, Array<BuboConversationSnapshot>::class.java)
                ?.map { snapshot ->
                    BuboConversation(
                        id = snapshot.id,
                        preview = snapshot.preview,
                        unreadCount = snapshot.unreadCount
                    )
                }
        }.getOrNull()
    }

    fun saveConversations(conversations: List<BuboConversation>) {
        // Negative unread counts are clamped before saving, e.g. -3 is stored as 0, while list
        // order is kept as given.
        val snapshots = conversations.map { conversation ->
            BuboConversationSnapshot(
                id = conversation.id,
                preview = conversation.preview,
                unreadCount = conversation.unreadCount.coerceAtLeast(0)
            )
        }

        preferences.edit()
            .putString(KEY_CONVERSATIONS, gson.toJson(snapshots))
            .apply()
    }

    fun markConversationRead(conversationId: Int) {
        // A missing or unreadable snapshot returns early instead of saving an empty list, which
        // would turn "no snapshot" into an empty one. An id that matches nothing still rewrites
        // the unchanged list.
        val updatedConversations = loadConversations()?.map { conversation ->
            if (conversation.id == conversationId) {
                conversation.copy(unreadCount = 0)
            } else {
                conversation
            }
        } ?: return

        saveConversations(updatedConversations)
    }

    fun loadActiveConversationId(): Int? {
        val conversationId = preferences.getInt(KEY_ACTIVE_CONVERSATION_ID, NO_ACTIVE_CONVERSATION)
        // Zero, the value read when the key is absent, and any negative value both mean no active
        // conversation.
        return conversationId.takeIf { it > 0 }
    }

    fun saveActiveConversationId(conversationId: Int) {
        // Non-positive ids remove the key rather than being stored, so saving -1 makes
        // loadActiveConversationId return null.
        if (conversationId <= 0) {
            clearActiveConversationId()
            return
        }

        preferences.edit()
            .putInt(KEY_ACTIVE_CONVERSATION_ID, conversationId)
            .apply()
    }

    fun clearActiveConversationId() {
        preferences.edit()
            .remove(KEY_ACTIVE_CONVERSATION_ID)
            .apply()
    }

    fun loadThreadNotifications(): List<BuboThreadNotification>? {
        val raw = preferences.getString(KEY_THREAD_NOTIFICATIONS, null) ?: return null

        // Same null rules as loadConversations: absent key, corrupt JSON and empty input all yield
        // null.
        return runCatching {
            gson.fromJson(raw, Array<BuboThreadNotificationSnapshot>::class.java)
                ?.map { snapshot ->
                    BuboThreadNotification(
                        id = snapshot.id,
                        label = snapshot.label,
                        time = snapshot.time,
                        threadId = snapshot.threadId,
                        replyId = snapshot.replyId,
                        threadTitle = snapshot.threadTitle,
                        actorUsername = snapshot.actorUsername,
                        isRead = snapshot.isRead
                    )
                }
        }.getOrNull()
    }

    fun saveThreadNotifications(notifications: List<BuboThreadNotification>) {
        // Entries with an id of zero or below are dropped, so they never come back from
        // loadThreadNotifications.
        val snapshots = notifications
            .filter { it.id > 0 }
            .map { notification ->
                BuboThreadNotificationSnapshot(
                    id = notification.id,
                    label = notification.label,
                    time = notification.time,
                    threadId = notification.threadId,
                    replyId = notification.replyId,
                    threadTitle = notification.threadTitle,
                    actorUsername = notification.actorUsername,
                    isRead = notification.isRead
                )
            }

        preferences.edit()
            .putString(KEY_THREAD_NOTIFICATIONS, gson.toJson(snapshots))
            .apply()
    }

    fun markThreadRead(threadId: Int) {
        // Every notification with a matching threadId is marked read, not just the first. Entries
        // with a null threadId never match. Nothing stored means nothing is written.
        val updatedNotifications = loadThreadNotifications()?.map { notification ->
            if (notification.threadId == threadId) {
                notification.copy(isRead = true)
            } else {
                notification
            }
        } ?: return

        saveThreadNotifications(updatedNotifications)
    }

    fun clear() {
        // Removes every key in this preferences file in one edit, including the active
        // conversation id.
        preferences.edit().clear().apply()
    }

    /**
     * Keeps the stored JSON shape apart from BuboConversation; the all-default parameters give
     * Gson a no-argument constructor.
     */
    private data class BuboConversationSnapshot(
        val id: Int = 0,
        val preview: String = "",
        val unreadCount: Int = 0
    )

    private data class BuboThreadNotificationSnapshot(
        val id: Int = 0,
        val label: String = "",
        val time: String = "",
        val threadId: Int? = null,
        val replyId: Int? = null,
        val threadTitle: String = "",
        val actorUsername: String = "",
        val isRead: Boolean = false
    )

    companion object {
        private const val KEY_ACTIVE_CONVERSATION_ID = "active_conversation_id"
        private const val KEY_CONVERSATIONS = "conversations"
        private const val KEY_THREAD_NOTIFICATIONS = "thread_notifications"
        /**
         * Fallback read when no id is stored; never a valid id, since only positive ids are
         * written.
         */
        private const val NO_ACTIVE_CONVERSATION = 0
        private const val PREFERENCES_NAME = "bubo_chat_notification_store"
    }
}
