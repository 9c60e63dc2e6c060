/*
 * Optional display name and byte size for a picked attachment; both default to null.
 */
package rs.lorrero.app.ui.threads

data class ThreadPickedAttachmentMetadata(
    val displayName: String? = null,
    val sizeBytes: Long? = null,
)
