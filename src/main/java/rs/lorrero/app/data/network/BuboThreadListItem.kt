/*
 * Holds one thread entry of a list as Gson reads it from JSON, with each property bound to its
 * snake_case key by @SerializedName.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also gives a no-argument constructor; Gson can build
 * the object that way, and a key absent from the JSON keeps its default of 0, empty string, false
 * or, for the two absolute URLs, null.
 */
data class BuboThreadListItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("summary") val summary: String = "",
    @SerializedName("reply_count") val replyCount: Int = 0,
    @SerializedName("time") val time: String = "",
    @SerializedName("creator_username") val creatorUsername: String = "",
    @SerializedName("creator_avatar_filename") val creatorAvatarFilename: String = "",
    @SerializedName("creator_avatar_url") val creatorAvatarUrl: String = "",
    @SerializedName("creator_avatar_absolute_url") val creatorAvatarAbsoluteUrl: String? = null,
    @SerializedName("has_attachment") val hasAttachment: Boolean = false,
    @SerializedName("viewer_is_following") val viewerIsFollowing: Boolean = false,
    @SerializedName("url") val url: String = "",
    @SerializedName("absolute_url") val absoluteUrl: String? = null,
)
