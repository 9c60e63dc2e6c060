/*
 * Gson request body naming the message that receives an emoji reaction.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboReactionRequest(
    @SerializedName("message_id") val messageId: Int,
    @SerializedName("emoji") val emoji: String
)
