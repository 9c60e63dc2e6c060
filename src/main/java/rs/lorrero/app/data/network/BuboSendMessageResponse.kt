/*
 * Gson model of the reply after sending a message.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * A missing message or conversation id reads as 0.
 */
data class BuboSendMessageResponse(
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("message_id")
    val messageId: Int = 0,
    @SerializedName("conversation_id")
    val conversationId: Int = 0
)
