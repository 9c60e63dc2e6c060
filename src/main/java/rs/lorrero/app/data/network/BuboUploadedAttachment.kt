/*
 * Describes one uploaded file as returned by the server: stored and original names, plus optional
 * type, size and pixel dimensions.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Nullable fields stay null when the reply omits them.
 */
data class BuboUploadedAttachment(
    @SerializedName("stored_filename") val storedFilename: String = "",
    @SerializedName("original_filename") val originalFilename: String = "",
    @SerializedName("mime_type") val mimeType: String? = null,
    @SerializedName("file_size_bytes") val fileSizeBytes: Long? = null,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null,
)
