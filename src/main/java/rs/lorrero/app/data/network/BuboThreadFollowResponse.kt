/*
 * Describes a follow toggle reply: a status, the thread id and the viewer's following flag, which
 * default to null, 0 and false.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboThreadFollowResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("thread_id") val threadId: Int = 0,
    @SerializedName("viewer_is_following") val viewerIsFollowing: Boolean = false
)
