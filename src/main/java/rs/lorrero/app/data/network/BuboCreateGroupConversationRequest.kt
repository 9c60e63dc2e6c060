/*
 * Gson body for creating a group conversation from a name and member IDs.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboCreateGroupConversationRequest(
    @SerializedName("name")
    val name: String,
    @SerializedName("member_ids")
    val memberIds: List<Int>,
)
