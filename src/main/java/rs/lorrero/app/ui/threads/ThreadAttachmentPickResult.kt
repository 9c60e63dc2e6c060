/*
 * Outcome of picking a thread attachment: a pending attachment on success, or a message on
 * failure.
 */
package rs.lorrero.app.ui.threads

import rs.lorrero.app.data.threads.BuboThreadPendingAttachment

sealed class ThreadAttachmentPickResult {
    data class Success(val attachment: BuboThreadPendingAttachment) : ThreadAttachmentPickResult()
    data class Failure(val message: String) : ThreadAttachmentPickResult()
}
