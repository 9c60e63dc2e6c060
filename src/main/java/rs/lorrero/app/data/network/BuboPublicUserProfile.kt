/*
 * Describes another user's public profile as Gson reads it from JSON, using the snake_case keys in
 * @SerializedName. It covers avatar and profile links, presence, and the flags that govern whether
 * a private chat can be opened.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can use.
 * Keys missing from the JSON then stay at zero, an empty string, false or null. The two absolute
 * URLs are the only nullable strings.
 */
data class BuboPublicUserProfile(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("username") val username: String = "",
    @SerializedName("avatar_filename") val avatarFilename: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("avatar_absolute_url") val avatarAbsoluteUrl: String? = null,
    @SerializedName("profile_url") val profileUrl: String = "",
    @SerializedName("profile_absolute_url") val profileAbsoluteUrl: String? = null,
    @SerializedName("presence_state") val presenceState: String = "",
    @SerializedName("presence_label") val presenceLabel: String = "",
    @SerializedName("is_self") val isSelf: Boolean = false,
    @SerializedName("can_start_chat") val canStartChat: Boolean = false,
    @SerializedName("private_chat_blocks_enabled") val privateChatBlocksEnabled: Boolean = false,
    @SerializedName("viewer_has_blocked_user") val viewerHasBlockedUser: Boolean = false,
    @SerializedName("other_user_has_blocked_viewer") val otherUserHasBlockedViewer: Boolean = false,
    @SerializedName("private_chat_blocked") val privateChatBlocked: Boolean = false,
    @SerializedName("private_chat_block_reason") val privateChatBlockReason: String = "",
    @SerializedName("is_restricted") val isRestricted: Boolean = false,
    @SerializedName("is_suspended") val isSuspended: Boolean = false,
)
