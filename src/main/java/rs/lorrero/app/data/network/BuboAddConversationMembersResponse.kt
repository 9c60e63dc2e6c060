/*
 * Reply after adding conversation members: status, added count, usernames and user records, plus
 * member details. Each field has a default, so omitted JSON keys yield zero, empty or null.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboAddConversationMembersResponse(
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("conversation_id")
    val conversationId: Int = 0,
    @SerializedName("added_count")
    val addedCount: Int = 0,
    @SerializedName("added_usernames")
    val addedUsernames: List<String> = emptyList(),
    @SerializedName("added_users")
    val addedUsers: List<BuboSearchUser> = emptyList(),
    @SerializedName("member_details")
    val memberDetails: List<BuboSearchUser> = emptyList(),
)
