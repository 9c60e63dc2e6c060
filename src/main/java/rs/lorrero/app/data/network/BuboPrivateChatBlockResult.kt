/*
 * Every field has a default, so absent keys give a null status, an empty username and false flags.
 * The chat controller reads only message, for its notice.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboPrivateChatBlockResult(
    @SerializedName("status") val status: String? = null,
    @SerializedName("username") val username: String = "",
    @SerializedName("viewer_has_blocked_user") val viewerHasBlockedUser: Boolean = false,
    @SerializedName("private_chat_blocked") val privateChatBlocked: Boolean = false,
    @SerializedName("message") val message: String? = null,
)
