/*
 * Holds the reply to a message change: an optional status and message text, the message id and the
 * conversation id, both 0 when absent.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboMessageMutationResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("id") val id: Int = 0,
    @SerializedName("conversation_id") val conversationId: Int = 0,
    @SerializedName("message") val message: String? = null
)
