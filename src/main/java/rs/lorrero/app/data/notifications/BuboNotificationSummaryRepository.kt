/*
 * Fetches the notification-center payload through BuboApiService and turns it into a
 * BuboNotificationSummary wrapped in a BuboApiResult. unreadSummary supplies the request and the
 * field mapping. The generic execute runs the call, returns a Failure when a successful response
 * has no body, and decodes the JSON error body of non-2xx responses with Gson. It turns network
 * and runtime exceptions into Failure values but rethrows cancellation.
 */
package rs.lorrero.app.data.notifications

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.CancellationException
import retrofit2.Response
import rs.lorrero.app.data.network.BuboApiErrorResponse
import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboApiService
import rs.lorrero.app.data.network.BuboNotificationCenterResponse

class BuboNotificationSummaryRepository(
    private val api: BuboApiService,
    private val gson: Gson = Gson(),
) {
    /**
     * Missing counts become 0, missing lists become empty, and a missing threadsReady flag counts
     * as ready.
     */
    suspend fun unreadSummary(): BuboApiResult<BuboNotificationSummary> =
        execute(
            request = { api.notificationCenter() },
            bodyToData = { payload ->
                BuboNotificationSummary(
                    unreadChats = payload?.unreadChatsCount ?: 0,
                    unreadThreadNotifications = payload?.unreadNotifications ?: 0,
                    unreadTotal = payload?.unreadTotal ?: 0,
                    threadsReady = payload?.threadsReady ?: true,
                    unreadChatItems = payload?.unreadChats.orEmpty(),
                    threadNotifications = payload?.threadNotifications.orEmpty(),
                    threadsSetupHint = payload?.threadsSetupHint,
                )
            },
            emptyBodyMessage = "BUBO returned no notification summary.",
        )

    private suspend fun <T, R> execute(
        request: suspend () -> Response<T>,
        bodyToData: (T?) -> R,
        emptyBodyMessage: String,
    ): BuboApiResult<R> {
        return try {
            val response = request()
            if (response.isSuccessful) {
                // A 2xx response with no body is reported as a Failure with emptyBodyMessage; it
                // is not mapped to an all-default summary.
                val body = response.body() ?: return BuboApiResult.Failure(message = emptyBodyMessage)
                BuboApiResult.Success(bodyToData(body))
            } else {
                // An unreadable or non-JSON error body yields null here. The generic message is
                // then used with no errorCode or retryAfterSeconds, while the HTTP code is still
                // kept.
                val errorPayload = response.errorBody()?.string()?.let { rawBody ->
                    runCatching {
                        gson.fromJson(rawBody, BuboApiErrorResponse::class.java)
                    }.getOrNull()
                }

                BuboApiResult.Failure(
                    code = response.code(),
                    message = errorPayload?.error ?: "BUBO could not load notification badges.",
                    errorCode = errorPayload?.errorCode,
                    retryAfterSeconds = errorPayload?.retryAfterSeconds,
                )
            }
        } catch (error: IOException) {
            // This covers connection failures and also a failed read of the error body.
            BuboApiResult.Failure(message = "Could not reach BUBO.", cause = error)
        } catch (error: CancellationException) {
            // A cancelled caller stops here; cancellation is not a request failure.
            throw error
        } catch (error: RuntimeException) {
            // CancellationException extends IllegalStateException, so it has to be caught before
            // this clause. Any other runtime error thrown by the request or by bodyToData lands
            // here.
            BuboApiResult.Failure(message = "BUBO returned an unexpected notification response.", cause = error)
        }
    }
}
