/*
 * Implements the thread gateway over a Retrofit service. Each public method prepares its request,
 * trimming text, dropping blank optional values and choosing an endpoint or target type, then
 * passes it to execute along with a body-mapping lambda and a fallback message. execute runs the
 * call and hands a non-null successful body to that lambda. It turns empty successful bodies, HTTP
 * errors, I/O errors and other runtime exceptions into Failure values, and rethrows cancellation.
 * HTTP error bodies are decoded with the injected Gson to get the server message, error code and
 * retry delay.
 */
package rs.lorrero.app.data.threads

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import rs.lorrero.app.data.network.BuboApiErrorResponse
import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboApiService
import rs.lorrero.app.data.network.BuboCreateThreadReplyRequest
import rs.lorrero.app.data.network.BuboCreateThreadRequest
import rs.lorrero.app.data.network.BuboCreatedThread
import rs.lorrero.app.data.network.BuboEditThreadReplyRequest
import rs.lorrero.app.data.network.BuboReportRequest
import rs.lorrero.app.data.network.BuboReportResult
import rs.lorrero.app.data.network.BuboThread
import rs.lorrero.app.data.network.BuboUploadedAttachment

/**
 * Runtime [BuboThreadsGateway] backed by the BUBO thread JSON API.
 */
class BuboThreadsRepository(
    private val api: BuboApiService,
    private val gson: Gson = Gson(),
) : BuboThreadsGateway {
    /**
     * available is true unless the server explicitly sends false. The scope comes from the
     * response when fromApiValue recognises it, otherwise the requested scope is kept. setupHint
     * falls back to the response's error text.
     */
    override suspend fun threads(scope: BuboThreadScope): BuboApiResult<BuboThreadsPage> =
        execute(
            request = { api.threads(scope = scope.apiValue) },
            bodyToData = { response ->
                BuboThreadsPage(
                    threads = response?.threads.orEmpty(),
                    available = response?.available != false,
                    scope = BuboThreadScope.fromApiValue(response?.scope) ?: scope,
                    setupHint = response?.setupHint ?: response?.error
                )
            },
            emptyBodyMessage = "BUBO returned no threads."
        )

    /**
     * If the body has no thread, a placeholder carrying only the requested id is returned. A
     * missing notificationsMarkedRead count becomes 0.
     */
    override suspend fun threadDetail(threadId: Int): BuboApiResult<BuboThread> =
        execute(
            request = { api.threadDetail(threadId) },
            bodyToData = { response ->
                (response?.thread ?: BuboThread(id = threadId)).copy(
                    notificationsMarkedRead = response?.notificationsMarkedRead ?: 0
                )
            },
            emptyBodyMessage = "BUBO returned no thread detail."
        )

    /**
     * Attachment names that are null, empty or whitespace are sent as null rather than blank
     * strings. A body without a thread maps to a default BuboCreatedThread.
     */
    override suspend fun createThread(
        title: String,
        body: String,
        attachment: BuboUploadedAttachment?
    ): BuboApiResult<BuboCreatedThread> =
        execute(
            request = {
                api.createThread(
                    BuboCreateThreadRequest(
                        title = title.trim(),
                        body = body.trim(),
                        attachmentFilename = attachment?.storedFilename.takeUnless { it.isNullOrBlank() },
                        attachmentOriginalFilename = attachment?.originalFilename.takeUnless { it.isNullOrBlank() }
                    )
                )
            },
            bodyToData = { response -> response?.thread ?: BuboCreatedThread() },
            emptyBodyMessage = "BUBO accepted the thread without returning an id."
        )

    override suspend fun uploadThreadAttachment(
        attachment: BuboThreadPendingAttachment
    ): BuboApiResult<BuboUploadedAttachment> {
        // A blank or unparsable MIME type falls back to application/octet-stream. For example,
        // "image/png" is used as given, while "garbage" makes toMediaTypeOrNull return null and so
        // takes the fallback.
        val mediaType = attachment.mimeType
            ?.takeIf { it.isNotBlank() }
            ?.toMediaTypeOrNull()
            ?: "application/octet-stream".toMediaType()
        val requestBody = attachment.bytes.toRequestBody(mediaType)
        // The server receives the bytes under the multipart field name "image", with the pending
        // attachment's file name.
        val imagePart = MultipartBody.Part.createFormData(
            name = "image",
            filename = attachment.fileName,
            body = requestBody
        )
        return execute(
            request = { api.uploadThreadAttachment(imagePart) },
            bodyToData = { response -> response?.attachment ?: BuboUploadedAttachment() },
            emptyBodyMessage = "BUBO returned no thread image confirmation."
        )
    }

    /**
     * A body without replyId yields 0 instead of a failure.
     */
    override suspend fun createReply(threadId: Int, content: String): BuboApiResult<Int> =
        execute(
            request = { api.createThreadReply(threadId, BuboCreateThreadReplyRequest(content.trim())) },
            bodyToData = { response -> response?.replyId ?: 0 },
            emptyBodyMessage = "BUBO accepted the reply without returning an id."
        )

    /**
     * The mapping ignores the body, but execute still checks it first. A successful response with
     * a null body therefore comes back as a Failure carrying the edit message.
     */
    override suspend fun editReply(replyId: Int, content: String): BuboApiResult<Unit> =
        execute(
            request = { api.editThreadReply(replyId, BuboEditThreadReplyRequest(content.trim())) },
            bodyToData = { },
            emptyBodyMessage = "BUBO accepted the edit without returning status."
        )

    override suspend fun deleteReply(replyId: Int): BuboApiResult<Unit> =
        execute(
            request = { api.deleteThreadReply(replyId) },
            bodyToData = { },
            emptyBodyMessage = "BUBO accepted the comment delete without returning status."
        )

    /**
     * Reports share one endpoint and are distinguished by targetType, "thread_reply" here. A note
     * that is blank after trimming is sent as null.
     */
    override suspend fun reportReply(
        replyId: Int,
        reasonCode: String,
        note: String
    ): BuboApiResult<BuboReportResult> =
        execute(
            request = {
                api.reportContent(
                    BuboReportRequest(
                        targetType = "thread_reply",
                        targetId = replyId,
                        reasonCode = reasonCode.trim(),
                        note = note.trim().ifBlank { null }
                    )
                )
            },
            bodyToData = { result -> result ?: BuboReportResult() },
            emptyBodyMessage = "BUBO accepted the report without returning confirmation."
        )

    /**
     * Same shape as reportReply, but with targetType "thread" and the thread id as the target.
     */
    override suspend fun reportThread(
        threadId: Int,
        reasonCode: String,
        note: String
    ): BuboApiResult<BuboReportResult> =
        execute(
            request = {
                api.reportContent(
                    BuboReportRequest(
                        targetType = "thread",
                        targetId = threadId,
                        reasonCode = reasonCode.trim(),
                        note = note.trim().ifBlank { null }
                    )
                )
            },
            bodyToData = { result -> result ?: BuboReportResult() },
            emptyBodyMessage = "BUBO accepted the report without returning confirmation."
        )

    /**
     * shouldFollow selects the follow or unfollow endpoint. The result prefers the server's
     * viewerIsFollowing and falls back to the requested state when that field is absent.
     */
    override suspend fun setThreadFollowing(
        threadId: Int,
        shouldFollow: Boolean
    ): BuboApiResult<Boolean> =
        execute(
            request = {
                if (shouldFollow) api.followThread(threadId) else api.unfollowThread(threadId)
            },
            bodyToData = { response -> response?.viewerIsFollowing ?: shouldFollow },
            emptyBodyMessage = "BUBO accepted the follow change without returning status."
        )

    override suspend fun deleteThread(threadId: Int): BuboApiResult<Unit> =
        execute(
            request = { api.deleteThread(threadId) },
            bodyToData = { },
            emptyBodyMessage = "BUBO accepted the delete without returning status."
        )

    /**
     * Shared call wrapper for every public method. The emptyBodyMessage is used only when the HTTP
     * status is successful but the body is null.
     */
    private suspend fun <T, R> execute(
        request: suspend () -> Response<T>,
        bodyToData: (T?) -> R,
        emptyBodyMessage: String
    ): BuboApiResult<R> {
        return try {
            val response = request()
            if (response.isSuccessful) {
                val body = response.body()
                when {
                    // bodyToData is only ever invoked with a non-null body from this branch.
                    body != null -> BuboApiResult.Success(bodyToData(body))
                    else -> BuboApiResult.Failure(code = response.code(), message = emptyBodyMessage)
                }
            } else {
                // Non-2xx statuses are converted by toFailure, which reads the error body instead
                // of body().
                response.toFailure()
            }
        } catch (error: IOException) {
            // I/O errors carry no HTTP code, only a connectivity message and the cause.
            BuboApiResult.Failure(
                message = "Could not reach BUBO. Check your connection and server URL.",
                cause = error
            )
        } catch (error: CancellationException) {
            // A cancelled caller stops here; cancellation is not a request failure.
            throw error
        } catch (error: RuntimeException) {
            // CancellationException is a subclass of IllegalStateException, so the cancellation
            // catch above must stay before this one. Otherwise cancellation would be swallowed and
            // turned into a Failure.
            BuboApiResult.Failure(
                message = "Unexpected BUBO threads error.",
                cause = error
            )
        }
    }

    /**
     * Message precedence is the parsed error field, then the HTTP reason phrase, then a generic
     * text. Retry delay prefers the body's retryAfterSeconds. If that is absent, the Retry-After
     * header is parsed as an integer: "30" gives 30, while a date-form header gives null.
     */
    private fun <T> Response<T>.toFailure(): BuboApiResult.Failure {
        // The error body is parsed once and the result reused, because an OkHttp response body
        // stream can be consumed only one time.
        val errorBody = parseErrorBody(this)
        return BuboApiResult.Failure(
            code = code(),
            message = errorBody?.error ?: message().ifBlank { "BUBO request failed." },
            errorCode = errorBody?.errorCode,
            retryAfterSeconds = errorBody?.retryAfterSeconds ?: headers()["Retry-After"]?.toIntOrNull()
        )
    }

    // Any failure while reading or parsing the error body yields null.
    private fun <T> parseErrorBody(response: Response<T>): BuboApiErrorResponse? {
        return runCatching {
            // use closes the reader whether or not parsing succeeds. A response with no error body
            // yields null without invoking Gson.
            response.errorBody()?.charStream()?.use { reader ->
                gson.fromJson(reader, BuboApiErrorResponse::class.java)
            }
        }.getOrNull()
    }
}
