/*
 * Decodes a members reply into an optional status, members as plain strings, and fuller
 * BuboSearchUser entries; both lists default to empty.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboConversationMembersResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("members") val members: List<String> = emptyList(),
    @SerializedName("member_details") val memberDetails: List<BuboSearchUser> = emptyList()
)
