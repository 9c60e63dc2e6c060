/*
 * Request body for sending a chat message, optionally as a reply to another message or with an
 * attachment.
 */
package rs.lorrero.app.data.network

import com.google.gson.annotations.SerializedName

/**
 * Conversation id and text must be given; the reply target and attachment names default to null.
 */
data class BuboSendMessageRequest(
    @SerializedName("conversation_id")
    val conversationId: Int,
    @SerializedName("message")
    val message: String,
    @SerializedName("reply_to_message_id")
    val replyToMessageId: Int? = null,
    @SerializedName("attachment_filename")
    val attachmentFilename: String? = null,
    @SerializedName("attachment_original_filename")
    val attachmentOriginalFilename: String? = null
)
