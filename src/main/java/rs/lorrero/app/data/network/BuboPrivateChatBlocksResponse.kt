/*
 * The list stays null, not empty, when blocked_users is absent.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboPrivateChatBlocksResponse(
    @SerializedName("blocked_users") val blockedUsers: List<BuboBlockedPrivateChatUser>? = null,
)
