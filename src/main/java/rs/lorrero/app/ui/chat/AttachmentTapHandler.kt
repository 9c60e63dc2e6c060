/*
 * Routes a tap on a message attachment. Image attachments open the in-app media viewer, using a
 * viewer state built from the shared media list for this message and attachment. Any other
 * attachment is handed, with its message, to the caller's open callback.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.runtime.MutableState
import rs.lorrero.app.data.chat.BuboSharedMediaItem
import rs.lorrero.app.data.chat.isBuboImageAttachment
import rs.lorrero.app.data.network.BuboMessage
import rs.lorrero.app.data.network.BuboMessageAttachment

internal class AttachmentTapHandler(
    private val mediaItems: List<BuboSharedMediaItem>,
    private val message: BuboMessage,
    private val onOpenAttachment: (BuboMessage, BuboMessageAttachment) -> Unit,
    private val mediaViewerState: MutableState<BuboMediaViewerState?>
) : (BuboMessageAttachment) -> Unit {
    override fun invoke(attachment: BuboMessageAttachment) {
        if (attachment.isBuboImageAttachment()) {
            // The viewer opens when this shared state is assigned, and any reader of
            // mediaViewerState sees the change.
            mediaViewerState.value = mediaItems.viewerStateFor(message.id, attachment)
        } else {
            onOpenAttachment(message, attachment)
        }
    }
}
