/*
 * Request body listing the user ids to add to a conversation.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboAddConversationMembersRequest(
    @SerializedName("member_ids")
    val memberIds: List<Int>
)
