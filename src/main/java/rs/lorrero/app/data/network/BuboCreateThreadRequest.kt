/*
 * Gson body for creating a thread; both attachment names are optional and default to null.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

data class BuboCreateThreadRequest(
    @SerializedName("title")
    val title: String,
    @SerializedName("body")
    val body: String,
    @SerializedName("attachment_filename")
    val attachmentFilename: String? = null,
    @SerializedName("attachment_original_filename")
    val attachmentOriginalFilename: String? = null,
)
