/*
 * Describes a file attached to a thread, as parsed by Gson.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * MIME type, size and pixel dimensions default to null when absent, so callers must handle their
 * absence.
 */
data class BuboThreadAttachment(
    @SerializedName("url") val url: String = "",
    @SerializedName("absolute_url") val absoluteUrl: String? = null,
    @SerializedName("mime_type") val mimeType: String? = null,
    @SerializedName("original_filename") val originalFilename: String = "",
    @SerializedName("file_size_bytes") val fileSizeBytes: Long? = null,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null,
)
