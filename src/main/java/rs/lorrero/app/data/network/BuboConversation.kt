/*
 * Holds one conversation entry decoded from JSON by Gson, with each property bound to its
 * snake_case key through @SerializedName.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson builds
 * through. Keys missing from the JSON then keep these defaults: empty strings, zero counts and
 * false flags, or null for the optional absolute URLs and usernames.
 */
data class BuboConversation(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("avatar_filename") val avatarFilename: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("avatar_absolute_url") val avatarAbsoluteUrl: String? = null,
    @SerializedName("is_group") val isGroup: Boolean = false,
    @SerializedName("creator_username") val creatorUsername: String? = null,
    @SerializedName("preview") val preview: String = "",
    @SerializedName("time") val time: String = "",
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("url") val url: String = "",
    @SerializedName("absolute_url") val absoluteUrl: String? = null,
    @SerializedName("profile_url") val profileUrl: String? = null,
    @SerializedName("profile_absolute_url") val profileAbsoluteUrl: String? = null,
    @SerializedName("other_username") val otherUsername: String? = null,
    @SerializedName("viewer_has_blocked_user") val viewerHasBlockedUser: Boolean = false,
    @SerializedName("private_chat_blocked") val privateChatBlocked: Boolean = false,
    @SerializedName("private_chat_block_reason") val privateChatBlockReason: String = ""
)
