/*
 * Bundles unread chats, thread notifications and their unread counts into one object that Gson
 * fills from snake_case keys.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * The counts are read as separate fields, not computed from the lists; threadsReady defaults to
 * true and threadsSetupHint to null when absent.
 */
data class BuboNotificationCenterResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("unread_chats") val unreadChats: List<BuboConversation> = emptyList(),
    @SerializedName("thread_notifications") val threadNotifications: List<BuboThreadNotification> = emptyList(),
    @SerializedName("unread_chats_count") val unreadChatsCount: Int = 0,
    @SerializedName("unread_notifications") val unreadNotifications: Int = 0,
    @SerializedName("unread_total") val unreadTotal: Int = 0,
    @SerializedName("threads_ready") val threadsReady: Boolean = true,
    @SerializedName("threads_setup_hint") val threadsSetupHint: String? = null
)
