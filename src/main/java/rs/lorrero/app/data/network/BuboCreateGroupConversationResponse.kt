/*
 * Gson reply to group conversation creation; both fields are null when absent.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboCreateGroupConversationResponse(
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("conversation")
    val conversation: BuboConversation? = null,
)
