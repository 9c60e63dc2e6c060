/*
 * Display name and byte size of a picked attachment, each nullable.
 */
package rs.lorrero.app.ui.chat

internal data class PickedAttachmentMetadata(
  val displayName: String? = null,
  val sizeBytes: Long? = null,
)
