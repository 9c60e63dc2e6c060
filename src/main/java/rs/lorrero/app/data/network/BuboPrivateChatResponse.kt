/*
 * A missing conversation_id leaves conversationId at 0.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboPrivateChatResponse(
    @SerializedName("conversation_id") val conversationId: Int = 0,
)
