package rs.lorrero.app.data.chat

/**
 * A picked file waiting to be uploaded with a message. The generated equals compares bytes by
 * array reference, not by content.
 */
data class BuboPendingAttachment(
    val fileName: String,
    val mimeType: String?,
    val bytes: ByteArray,
    val previewUri: String? = null,
) {
    val sizeBytes: Long
        get() = bytes.size.toLong()
}
