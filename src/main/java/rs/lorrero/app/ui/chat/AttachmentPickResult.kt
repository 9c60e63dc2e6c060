/*
 * Outcome of picking an attachment: the pending attachment, or a failure message.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.chat.BuboPendingAttachment

internal sealed class AttachmentPickResult {
  data class Success(val attachment: BuboPendingAttachment) : AttachmentPickResult()
  data class Failure(val message: String) : AttachmentPickResult()
}
