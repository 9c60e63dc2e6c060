/*
 * Holds Gson's decoded reply to a thread attachment upload. Every field is nullable and stays null
 * when its key is absent.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboThreadAttachmentUploadResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("attachment") val attachment: BuboUploadedAttachment? = null
)
