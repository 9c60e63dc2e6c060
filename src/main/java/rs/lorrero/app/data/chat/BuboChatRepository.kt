/*
 * Implements the chat gateway over the BUBO API service and turns every call into a BuboApiResult
 * instead of a thrown error. Most public methods trim their string input, build a request object
 * and pass a request lambda, a body mapper and an empty-body message to execute. execute runs the
 * call, maps a non-null successful body and sends non-2xx replies to toFailure, which reads the
 * JSON error body with the shared Gson instance. downloadAttachment repeats that error handling
 * inline because it returns raw bytes rather than a parsed body.
 */
package rs.lorrero.app.data.chat

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import rs.lorrero.app.data.network.BuboAddConversationMembersRequest
import rs.lorrero.app.data.network.BuboApiErrorResponse
import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboApiService
import rs.lorrero.app.data.network.BuboBlockedPrivateChatUser
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboCreateGroupConversationRequest
import rs.lorrero.app.data.network.BuboDownloadedAttachment
import rs.lorrero.app.data.network.BuboEditMessageRequest
import rs.lorrero.app.data.network.BuboMessage
import rs.lorrero.app.data.network.BuboPrivateChatBlockResult
import rs.lorrero.app.data.network.BuboPrivateChatRequest
import rs.lorrero.app.data.network.BuboPublicUserProfile
import rs.lorrero.app.data.network.BuboReactionRequest
import rs.lorrero.app.data.network.BuboReportRequest
import rs.lorrero.app.data.network.BuboReportResult
import rs.lorrero.app.data.network.BuboSearchUser
import rs.lorrero.app.data.network.BuboSendMessageRequest
import rs.lorrero.app.data.network.BuboShoppingList
import rs.lorrero.app.data.network.BuboShoppingListItem
import rs.lorrero.app.data.network.BuboShoppingListItemCreateRequest
import rs.lorrero.app.data.network.BuboShoppingListItemUpdateRequest
import rs.lorrero.app.data.network.BuboShoppingListNameRequest
import rs.lorrero.app.data.network.BuboUploadedAttachment

/**
 * Gson defaults to a fresh instance and is used only to parse error bodies in parseErrorBody.
 */
class BuboChatRepository(
    private val api: BuboApiService,
    private val gson: Gson = Gson(),
) : BuboChatGateway {
    /**
     * execute only calls the mapper with a non-null body, so the null-safe call covers a missing
     * conversations field, which becomes an empty list rather than a failure.
     */
    override suspend fun conversations(): BuboApiResult<List<BuboConversation>> =
        execute({ api.conversations() }, { it?.conversations.orEmpty() }, "BUBO returned no conversations.")

    override suspend fun messages(conversationId: Int): BuboApiResult<List<BuboMessage>> =
        execute({ api.messages(conversationId) }, { it?.messages.orEmpty() }, "BUBO returned no messages.")

    /**
     * Blank stored or original filenames are sent as null, and a reply without messageId maps to
     * 0, so a success carrying 0 means the server gave no id.
     */
    override suspend fun sendMessage(
        conversationId: Int,
        message: String,
        attachment: BuboUploadedAttachment?,
        replyToMessageId: Int?,
    ): BuboApiResult<Int> =
        execute(
            { api.sendMessage(BuboSendMessageRequest(conversationId, message.trim(), replyToMessageId, attachment?.storedFilename?.takeIf { it.isNotBlank() }, attachment?.originalFilename?.takeIf { it.isNotBlank() })) },
            { it?.messageId ?: 0 },
            "BUBO accepted the message without returning an id.",
        )

    /**
     * The Unit mapper ignores the content, but execute still needs a non-null body, so a 2xx whose
     * body Retrofit leaves null (such as 204) comes back as a failure with this message.
     */
    override suspend fun editMessage(messageId: Int, message: String): BuboApiResult<Unit> =
        execute({ api.editMessage(messageId, BuboEditMessageRequest(message.trim())) }, { Unit }, "BUBO edited the message without returning confirmation.")

    override suspend fun deleteMessage(messageId: Int): BuboApiResult<Unit> =
        execute({ api.deleteMessage(messageId) }, { Unit }, "BUBO deleted the message without returning confirmation.")

    override suspend fun reactToMessage(messageId: Int, emoji: String): BuboApiResult<Unit> =
        execute({ api.reactToMessage(BuboReactionRequest(messageId, emoji.trim())) }, { Unit }, "BUBO saved the reaction without returning confirmation.")

    /**
     * The target type is fixed to "message", a blank note is sent as null, and a body with missing
     * fields falls back to a default BuboReportResult.
     */
    override suspend fun reportMessage(messageId: Int, reasonCode: String, note: String): BuboApiResult<BuboReportResult> =
        execute(
            { api.reportContent(BuboReportRequest("message", messageId, reasonCode.trim(), note.trim().ifBlank { null })) },
            { it ?: BuboReportResult() },
            "BUBO accepted the report without returning confirmation.",
        )

    override suspend fun searchUsers(query: String): BuboApiResult<List<BuboSearchUser>> {
        val term = query.trim()
        // A query of only spaces trims to "" and returns an empty success without any network
        // call.
        if (term.isEmpty()) return BuboApiResult.Success(emptyList())
        return execute({ api.search(term) }, { it?.users.orEmpty() }, "BUBO returned no search results.")
    }

    /**
     * A reply without a profile field yields a default-constructed profile rather than a failure.
     */
    override suspend fun userProfile(username: String): BuboApiResult<BuboPublicUserProfile> =
        execute({ api.userProfile(username.trim()) }, { it?.profile ?: BuboPublicUserProfile() }, "BUBO returned no user profile.")

    /**
     * As in sendMessage, a missing conversationId maps to 0 instead of a failure.
     */
    override suspend fun openPrivateChat(username: String): BuboApiResult<Int> =
        execute({ api.privateChat(BuboPrivateChatRequest(username.trim())) }, { it?.conversationId ?: 0 }, "BUBO opened the chat without returning an id.")

    /**
     * The flag picks the block or the unblock endpoint, and both share the trimmed name and the
     * same mapper.
     */
    override suspend fun setPrivateChatBlocked(username: String, shouldBlock: Boolean): BuboApiResult<BuboPrivateChatBlockResult> {
        val trimmed = username.trim()
        return execute(
            { if (shouldBlock) api.blockPrivateChatUser(trimmed) else api.unblockPrivateChatUser(trimmed) },
            { it ?: BuboPrivateChatBlockResult() },
            "BUBO accepted the block change without returning confirmation.",
        )
    }

    override suspend fun blockedPrivateChatUsers(): BuboApiResult<List<BuboBlockedPrivateChatUser>> =
        execute({ api.privateChatBlocks() }, { it?.blockedUsers.orEmpty() }, "BUBO returned no blocked users.")

    /**
     * distinct keeps the first occurrence of each id in order, so [3, 5, 3] is sent as [3, 5].
     */
    override suspend fun createGroupConversation(name: String, memberIds: List<Int>): BuboApiResult<BuboConversation> =
        execute(
            { api.createGroupConversation(BuboCreateGroupConversationRequest(name.trim(), memberIds.distinct())) },
            { it?.conversation ?: BuboConversation() },
            "BUBO created the group without returning it.",
        )

    override suspend fun conversationMembers(conversationId: Int): BuboApiResult<List<BuboSearchUser>> =
        execute({ api.conversationMembers(conversationId) }, { it?.memberDetails.orEmpty() }, "BUBO returned no group members.")

    /**
     * Ids are deduplicated in the same way, and the result is the member list the server returns
     * after the change.
     */
    override suspend fun addConversationMembers(conversationId: Int, memberIds: List<Int>): BuboApiResult<List<BuboSearchUser>> =
        execute(
            { api.addConversationMembers(conversationId, BuboAddConversationMembersRequest(memberIds.distinct())) },
            { it?.memberDetails.orEmpty() },
            "BUBO added members without returning the group.",
        )

    override suspend fun hideConversation(conversationId: Int): BuboApiResult<Unit> =
        execute({ api.hideConversation(conversationId) }, { Unit }, "BUBO archived the conversation without returning confirmation.")

    override suspend fun shoppingLists(conversationId: Int): BuboApiResult<List<BuboShoppingList>> =
        execute({ api.conversationShoppingLists(conversationId) }, { it?.shoppingLists.orEmpty() }, "BUBO returned no shopping lists.")

    override suspend fun createShoppingList(conversationId: Int, name: String): BuboApiResult<Unit> =
        execute({ api.createShoppingList(conversationId, BuboShoppingListNameRequest(name.trim())) }, { Unit }, "BUBO created the shopping list without returning confirmation.")

    override suspend fun renameShoppingList(shoppingListId: Int, name: String): BuboApiResult<Unit> =
        execute({ api.renameShoppingList(shoppingListId, BuboShoppingListNameRequest(name.trim())) }, { Unit }, "BUBO renamed the shopping list without returning confirmation.")

    override suspend fun deleteShoppingList(shoppingListId: Int): BuboApiResult<Unit> =
        execute({ api.deleteShoppingList(shoppingListId) }, { Unit }, "BUBO deleted the shopping list without returning confirmation.")

    override suspend fun addShoppingListItem(shoppingListId: Int, text: String): BuboApiResult<Unit> =
        execute({ api.createShoppingListItem(shoppingListId, BuboShoppingListItemCreateRequest(text.trim())) }, { Unit }, "BUBO added the shopping list item without returning confirmation.")

    /**
     * The item's current text is trimmed and sent again with the new purchased flag, so the server
     * gets both fields on each toggle.
     */
    override suspend fun updateShoppingListItem(item: BuboShoppingListItem, isPurchased: Boolean): BuboApiResult<Unit> =
        execute({ api.updateShoppingListItem(item.id, BuboShoppingListItemUpdateRequest(item.text.trim(), isPurchased)) }, { Unit }, "BUBO updated the shopping list item without returning confirmation.")

    override suspend fun deleteShoppingListItem(itemId: Int): BuboApiResult<Unit> =
        execute({ api.deleteShoppingListItem(itemId) }, { Unit }, "BUBO deleted the shopping list item without returning confirmation.")

    override suspend fun uploadAttachment(conversationId: Int, attachment: BuboPendingAttachment): BuboApiResult<BuboUploadedAttachment> {
        // Blank or unparseable MIME types fall back to a generic binary type
        val type = attachment.mimeType?.takeIf { it.isNotBlank() }?.toMediaTypeOrNull() ?: "application/octet-stream".toMediaType()
        val body = attachment.bytes.toRequestBody(type)
        // The form field is named "image" whatever the MIME type, and the file name comes straight
        // from the pending attachment.
        val part = MultipartBody.Part.createFormData("image", attachment.fileName, body)
        // The conversation id goes as a separate text/plain multipart part next to the file part.
        val conversationIdBody = conversationId.toString().toRequestBody("text/plain".toMediaType())
        return execute({ api.uploadChatAttachment(conversationIdBody, part) }, { it?.attachment ?: BuboUploadedAttachment() }, "BUBO returned no attachment confirmation.")
    }

    /**
     * This path skips execute because it needs the raw ResponseBody. The content type is turned
     * into a string, and a length of -1 (unknown) becomes null.
     */
    override suspend fun downloadAttachment(messageId: Int): BuboApiResult<BuboDownloadedAttachment> = try {
        val response = api.downloadMessageAttachment(messageId)
        // bytes() reads the whole file into memory. A successful reply with no body falls through
        // to the failure below with the HTTP code.
        if (!response.isSuccessful) response.toFailure()
        else response.body()?.let { BuboApiResult.Success(BuboDownloadedAttachment(it.bytes(), it.contentType()?.toString(), it.contentLength().takeIf { n -> n >= 0 })) }
            ?: BuboApiResult.Failure(response.code(), "BUBO returned no attachment file.")
    } catch (e: IOException) {
        BuboApiResult.Failure(null, "Could not reach BUBO. Check your connection and server URL.", cause = e)
    } catch (e: CancellationException) {
        // A cancelled caller stops here; cancellation is not a request failure.
        throw e
    } catch (e: RuntimeException) {
        // Its message differs from execute's so attachment errors can be told apart from other
        // chat errors.
        BuboApiResult.Failure(null, "Unexpected BUBO attachment error.", cause = e)
    }

    // Runs a request and maps a successful body; network and unexpected errors become failures
    private suspend fun <T, R> execute(request: suspend () -> Response<T>, bodyToData: (T?) -> R, emptyBodyMessage: String): BuboApiResult<R> = try {
        // The request lambda runs inside the try, so exceptions thrown while building or sending
        // it are caught as well.
        val response = request()
        if (response.isSuccessful) {
            val body = response.body()
            if (body != null) BuboApiResult.Success(bodyToData(body)) else BuboApiResult.Failure(response.code(), emptyBodyMessage)
        } else response.toFailure()
    } catch (e: IOException) {
        BuboApiResult.Failure(null, "Could not reach BUBO. Check your connection and server URL.", cause = e)
    } catch (e: CancellationException) {
        // The coroutines CancellationException extends IllegalStateException and is therefore a
        // RuntimeException. This catch has to stay above the RuntimeException one, or cancellation
        // would be turned into a failure.
        throw e
    } catch (e: RuntimeException) {
        BuboApiResult.Failure(null, "Unexpected BUBO chat error.", cause = e)
    }

    /**
     * The message is taken from the server's error field, then the HTTP reason phrase, then a
     * fixed fallback. The retry delay comes from the body, or else from the Retry-After header. A
     * 429 with no JSON and "Retry-After: 30" gives 30, while an HTTP-date header fails toIntOrNull
     * and gives null.
     */
    private fun <T> Response<T>.toFailure(): BuboApiResult.Failure {
        val error = parseErrorBody(this)
        return BuboApiResult.Failure(code(), error?.error ?: message().ifBlank { "BUBO request failed." }, error?.errorCode, error?.retryAfterSeconds ?: headers()["Retry-After"]?.toIntOrNull())
    }

    /**
     * Any exception, including malformed JSON, becomes null, so toFailure never throws here. use
     * closes the error stream, which can be read only once per response.
     */
    private fun <T> parseErrorBody(response: Response<T>): BuboApiErrorResponse? = runCatching {
        response.errorBody()?.charStream()?.use { gson.fromJson(it, BuboApiErrorResponse::class.java) }
    }.getOrNull()
}
