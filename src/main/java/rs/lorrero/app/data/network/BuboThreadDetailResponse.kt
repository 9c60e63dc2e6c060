/*
 * Wraps a thread detail reply: a status string, the thread itself, and a notificationsMarkedRead
 * count that defaults to 0.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboThreadDetailResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("thread") val thread: BuboThread? = null,
    @SerializedName("notifications_marked_read") val notificationsMarkedRead: Int = 0
)
