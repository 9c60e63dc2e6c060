/*
 * Outcome of opening an attachment: success, or failure with a message.
 */
package rs.lorrero.app.ui.chat

internal sealed class AttachmentOpenResult {
  object Success : AttachmentOpenResult()
  data class Failure(val message: String) : AttachmentOpenResult()
}
