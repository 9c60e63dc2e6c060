/*
 * Holds an avatar's file name, optional MIME type, raw bytes and preview URI.
 */
package rs.lorrero.app.data.auth

data class BuboPendingAvatar(
    val fileName: String,
    val mimeType: String?,
    val bytes: ByteArray,
    val previewUri: String,
)
