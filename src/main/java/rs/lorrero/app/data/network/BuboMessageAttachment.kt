/*
 * Models one message attachment parsed by Gson, mapping each snake_case JSON key to a property.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Missing keys keep the defaults: an empty url and filename, and null for the other fields.
 */
data class BuboMessageAttachment(
    @SerializedName("url") val url: String = "",
    @SerializedName("absolute_url") val absoluteUrl: String? = null,
    @SerializedName("mime_type") val mimeType: String? = null,
    @SerializedName("original_filename") val originalFilename: String = "",
    @SerializedName("file_size_bytes") val fileSizeBytes: Long? = null,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null
)
