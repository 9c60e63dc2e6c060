/*
 * Gson reply to posting a thread reply; every parameter has a default, so absent JSON fields keep
 * 0, an empty string or null.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboCreateThreadReplyResponse(
    @SerializedName("status")
    val status: String? = null,
    @SerializedName("reply_id")
    val replyId: Int = 0,
    @SerializedName("thread_id")
    val threadId: Int = 0,
    @SerializedName("comment_url")
    val commentUrl: String = "",
    @SerializedName("comment_absolute_url")
    val commentAbsoluteUrl: String? = null,
)
