/*
 * Downloads a message's attachment through the chat controller and then opens the downloaded data.
 * Problems are reported through a Compose state the UI can observe, not by throwing.
 */
package rs.lorrero.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboMessage
import rs.lorrero.app.data.network.BuboMessageAttachment

internal suspend fun openAttachmentFor(
    controller: BuboChatController,
    message: BuboMessage,
    context: Context,
    attachment: BuboMessageAttachment,
    attachmentOpenError: MutableState<String?>
) {
    // The download is requested by message id alone. The attachment argument is used only when
    // opening, so a download failure sets the error and nothing is opened.
    when (val result = controller.downloadAttachment(message.id)) {
        is BuboApiResult.Failure -> attachmentOpenError.value = result.message
        is BuboApiResult.Success -> {
            val openResult = openDownloadedAttachment(
                context = context,
                messageId = message.id,
                attachment = attachment,
                downloaded = result.data
            )
            // A successful open clears any earlier error; a failed one shows its own.
            attachmentOpenError.value = (openResult as? AttachmentOpenResult.Failure)?.message
        }
    }
}
