/*
 * Holds one thread notification as Gson reads it from JSON, with each property bound to its
 * snake_case key by @SerializedName.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Because all parameters have defaults, absent keys keep them; threadId and replyId default to
 * null rather than 0, so a notification without a thread or reply stays distinct from an id of 0.
 */
data class BuboThreadNotification(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("type") val type: String = "",
    @SerializedName("label") val label: String = "",
    @SerializedName("time") val time: String = "",
    @SerializedName("thread_id") val threadId: Int? = null,
    @SerializedName("reply_id") val replyId: Int? = null,
    @SerializedName("thread_title") val threadTitle: String = "",
    @SerializedName("actor_username") val actorUsername: String = "",
    @SerializedName("actor_avatar_filename") val actorAvatarFilename: String = "",
    @SerializedName("actor_avatar_url") val actorAvatarUrl: String = "",
    @SerializedName("actor_avatar_absolute_url") val actorAvatarAbsoluteUrl: String? = null,
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("url") val url: String = "",
    @SerializedName("absolute_url") val absoluteUrl: String? = null,
)
