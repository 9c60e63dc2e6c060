/*
 * Pairs an optional status string with a BuboMessage list that is empty when the key is missing.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboMessagesResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("messages") val messages: List<BuboMessage> = emptyList()
)
