/*
 * Decodes a reply into an optional status and a BuboConversation list that stays empty when the
 * key is absent.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboConversationsResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("conversations") val conversations: List<BuboConversation> = emptyList()
)
