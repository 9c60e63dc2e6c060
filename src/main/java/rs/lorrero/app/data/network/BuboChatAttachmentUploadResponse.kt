/*
 * Server reply to a chat attachment upload, mapped by Gson; attachment stays null when the reply
 * omits it.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboChatAttachmentUploadResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("attachment") val attachment: BuboUploadedAttachment? = null
)
