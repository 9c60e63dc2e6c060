/*
 * Holds the Gson-mapped JSON shape of one thread: its text, creator details, viewer permissions,
 * reply count and nested comments, plus an optional attachment described by BuboThreadAttachment.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Since every parameter has a default, Kotlin emits a no-argument constructor, so keys missing
 * from the response keep empty strings, zero, false or an empty list. The absolute URLs and
 * attachment stay null instead, and createdAt is kept as raw text.
 */
data class BuboThread(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("body") val body: String = "",
    @SerializedName("attachment") val attachment: BuboThreadAttachment? = null,
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("reply_count") val replyCount: Int = 0,
    @SerializedName("is_locked") val isLocked: Boolean = false,
    @SerializedName("can_delete") val canDelete: Boolean = false,
    @SerializedName("can_report") val canReport: Boolean = false,
    @SerializedName("viewer_is_following") val viewerIsFollowing: Boolean = false,
    @SerializedName("creator_username") val creatorUsername: String = "",
    @SerializedName("creator_avatar_filename") val creatorAvatarFilename: String = "",
    @SerializedName("creator_avatar_url") val creatorAvatarUrl: String = "",
    @SerializedName("creator_avatar_absolute_url") val creatorAvatarAbsoluteUrl: String? = null,
    @SerializedName("creator_profile_url") val creatorProfileUrl: String = "",
    @SerializedName("creator_profile_absolute_url") val creatorProfileAbsoluteUrl: String? = null,
    @SerializedName("url") val url: String = "",
    @SerializedName("absolute_url") val absoluteUrl: String? = null,
    @SerializedName("comments") val comments: List<BuboThreadComment> = emptyList(),
    @SerializedName("notifications_marked_read") val notificationsMarkedRead: Int = 0,
)
