/*
 * Holds a file chosen for a new thread before upload, with its size taken from the held bytes.
 */
package rs.lorrero.app.data.threads

data class BuboThreadPendingAttachment(
    val fileName: String,
    val mimeType: String?,
    val bytes: ByteArray,
    val previewUri: String? = null,
) {
    val sizeBytes: Long
        get() = bytes.size.toLong()
}
