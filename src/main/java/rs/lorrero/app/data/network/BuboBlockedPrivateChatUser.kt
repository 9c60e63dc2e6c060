/*
 * Describes one user blocked from private chat, as Gson maps it from JSON; absent keys leave
 * strings empty and id zero, while both absolute URLs and blockedAt may stay null.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboBlockedPrivateChatUser(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("username") val username: String = "",
    @SerializedName("avatar_filename") val avatarFilename: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("avatar_absolute_url") val avatarAbsoluteUrl: String? = null,
    @SerializedName("profile_url") val profileUrl: String = "",
    @SerializedName("profile_absolute_url") val profileAbsoluteUrl: String? = null,
    @SerializedName("blocked_at") val blockedAt: String? = null
)
