/*
 * Wraps the BUBO account endpoints and turns each HTTP outcome into a BuboApiResult, so callers
 * get a Success or a Failure carrying a message instead of exceptions. Every public method sends
 * one request through the injected BuboApiService, except uploadAvatar, which sends a second one.
 * Session state lives only in the shared BuboCookieJar. Some paths wipe the jar: chosen 401
 * answers, and every logout outcome. Error bodies are decoded with Gson in one shared helper, and
 * the same network and runtime catch pattern is repeated in each call.
 */
package rs.lorrero.app.data.network

import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import rs.lorrero.app.data.auth.BuboAuthGateway
import rs.lorrero.app.data.auth.BuboAvatarUploadResult
import rs.lorrero.app.data.auth.BuboEmailVerificationResult
import rs.lorrero.app.data.auth.BuboPasswordResetCompleteResult
import rs.lorrero.app.data.auth.BuboPasswordResetRequestResult
import rs.lorrero.app.data.auth.BuboPendingAvatar
import rs.lorrero.app.data.auth.BuboProfileUpdateResult
import rs.lorrero.app.data.auth.BuboRegisterResult

/**
 * Implements BuboAuthGateway over the Retrofit service; the cookie jar passed in must be the one
 * the HTTP client uses, or clearSession would not end the session that requests actually send.
 */
class BuboAuthRepository(
    private val api: BuboApiService,
    private val cookieJar: BuboCookieJar,
    private val gson: Gson = Gson(),
) : BuboAuthGateway {
    /**
     * The username is trimmed but the password is sent exactly as typed, so leading or trailing
     * spaces stay part of the password; a 401 here does not clear cookies because the flag keeps
     * its false default.
     */
    override suspend fun login(username: String, password: String): BuboApiResult<BuboUser> =
        executeUserCall(
            request = { api.login(BuboLoginRequest(username = username.trim(), password = password)) },
            userFromBody = { it?.user },
            emptyBodyMessage = "Login succeeded without a user payload.",
        )

    /**
     * Acts as the session check: a 401 wipes the cookie jar, so a stale session is dropped locally
     * as soon as the server rejects it.
     */
    override suspend fun me(): BuboApiResult<BuboUser> =
        executeUserCall(
            request = { api.me() },
            userFromBody = { it?.user },
            emptyBodyMessage = "Session check succeeded without a user payload.",
            clearCookiesOnUnauthorized = true,
        )

    /**
     * Same error mapping as the shared helpers, but written inline because the result carries the
     * server message next to the user; failures never touch the cookie jar.
     */
    override suspend fun register(
        username: String,
        email: String,
        password: String,
    ): BuboApiResult<BuboRegisterResult> =
        try {
            val response = api.register(
                BuboRegisterRequest(
                    username = username.trim(),
                    email = email.trim(),
                    password = password,
                ),
            )
            if (response.isSuccessful) {
                val body = response.body()
                val user = body?.user
                // A 2xx status alone is not enough: a 201 with no body or no user becomes
                // Failure(code = 201) so callers never get a Success without a user.
                if (body == null || user == null) {
                    BuboApiResult.Failure(
                        code = response.code(),
                        message = "Registration succeeded without a user payload.",
                    )
                } else {
                    BuboApiResult.Success(
                        BuboRegisterResult(
                            user = user,
                            message = body.message,
                        ),
                    )
                }
            } else {
                // Non-2xx answers are decoded from the error body by toFailure.
                response.toFailure()
            }
        } catch (exception: IOException) {
            // IOException covers transport problems such as no connection, timeouts or a bad host,
            // which have no HTTP code.
            BuboApiResult.Failure(
                message = "Could not reach BUBO. Check your connection and server URL.",
                cause = exception,
            )
        } catch (exception: CancellationException) {
            // A cancelled caller stops here; cancellation is not a request failure.
            throw exception
        } catch (exception: RuntimeException) {
            // Any other runtime exception thrown by the call becomes a generic failure with the
            // exception kept as the cause.
            BuboApiResult.Failure(
                message = "Unexpected BUBO API error.",
                cause = exception,
            )
        }

    /**
     * Any 2xx counts as success here even with an empty body, in which case the result's message
     * is simply null.
     */
    override suspend fun requestPasswordReset(email: String): BuboApiResult<BuboPasswordResetRequestResult> =
        try {
            val response = api.requestPasswordReset(
                BuboPasswordResetRequest(
                    email = email.trim(),
                ),
            )
            if (response.isSuccessful) {
                val body = response.body()
                BuboApiResult.Success(
                    BuboPasswordResetRequestResult(
                        message = body?.message,
                    ),
                )
            } else {
                response.toFailure()
            }
        } catch (exception: IOException) {
            BuboApiResult.Failure(
                message = "Could not reach BUBO. Check your connection and server URL.",
                cause = exception,
            )
        } catch (exception: CancellationException) {
            // This branch must stay above the RuntimeException one: CancellationException is an
            // IllegalStateException on the JVM, so reordering would swallow cancellation as an API
            // error.
            throw exception
        } catch (exception: RuntimeException) {
            BuboApiResult.Failure(
                message = "Unexpected BUBO API error.",
                cause = exception,
            )
        }

    /**
     * The reset token is trimmed to tolerate pasted whitespace; the new password is not.
     */
    override suspend fun completePasswordReset(
        token: String,
        password: String,
    ): BuboApiResult<BuboPasswordResetCompleteResult> =
        try {
            val response = api.completePasswordReset(
                BuboPasswordResetCompleteRequest(
                    token = token.trim(),
                    password = password,
                ),
            )
            if (response.isSuccessful) {
                val body = response.body()
                // Both message and username may be null when the 2xx response has no body.
                BuboApiResult.Success(
                    BuboPasswordResetCompleteResult(
                        message = body?.message,
                        username = body?.username,
                    ),
                )
            } else {
                response.toFailure()
            }
        } catch (exception: IOException) {
            BuboApiResult.Failure(
                message = "Could not reach BUBO. Check your connection and server URL.",
                cause = exception,
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: RuntimeException) {
            BuboApiResult.Failure(
                message = "Unexpected BUBO API error.",
                cause = exception,
            )
        }

    /**
     * Requires a live session; the request carries no arguments, so the server identifies the
     * account from the cookies.
     */
    override suspend fun resendVerificationEmail(): BuboApiResult<BuboEmailVerificationResult> =
        try {
            val response = api.resendVerificationEmail()
            if (response.isSuccessful) {
                val body = response.body()
                val user = body?.user
                if (body == null || user == null) {
                    BuboApiResult.Failure(
                        code = response.code(),
                        message = "Email verification resend succeeded without a user payload.",
                    )
                } else {
                    BuboApiResult.Success(
                        BuboEmailVerificationResult(
                            user = user,
                            message = body.message,
                            verificationEmailSent = body.verificationEmailSent,
                        ),
                    )
                }
            } else {
                // A 401 here means the session is gone, so local cookies are wiped before the
                // failure is returned.
                if (response.code() == HTTP_UNAUTHORIZED) {
                    clearSession()
                }
                response.toFailure()
            }
        } catch (exception: IOException) {
            BuboApiResult.Failure(
                message = "Could not reach BUBO. Check your connection and server URL.",
                cause = exception,
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: RuntimeException) {
            BuboApiResult.Failure(
                message = "Unexpected BUBO API error.",
                cause = exception,
            )
        }

    /**
     * Delegates to executeProfileUpdateCall, which clears the session on 401; only the username is
     * trimmed before sending.
     */
    override suspend fun updateUsername(username: String): BuboApiResult<BuboProfileUpdateResult> =
        executeProfileUpdateCall(
            request = { api.updateUsername(BuboProfileUsernameRequest(username = username.trim())) },
            emptyBodyMessage = "Username update succeeded without a user payload.",
        )

    /**
     * Same flow as updateUsername; verificationEmailSent in the result reports whether the server
     * mailed the new address.
     */
    override suspend fun updateEmail(email: String): BuboApiResult<BuboProfileUpdateResult> =
        executeProfileUpdateCall(
            request = { api.updateEmail(BuboProfileEmailRequest(email = email.trim())) },
            emptyBodyMessage = "Email update succeeded without a user payload.",
        )

    override suspend fun uploadAvatar(avatar: BuboPendingAvatar): BuboApiResult<BuboAvatarUploadResult> {
        // Blank or unparsable MIME types fall back to application/octet-stream, for example
        // "image/png" stays image/png while "" or "png" becomes octet-stream.
        val mediaType = avatar.mimeType?.takeIf { it.isNotBlank() }?.toMediaTypeOrNull()
            ?: "application/octet-stream".toMediaType()
        // The multipart body is built outside the try, so only failures from the upload call and
        // the follow-up session check are mapped to Failure results.
        val requestBody = avatar.bytes.toRequestBody(mediaType)
        // The server reads the file from the form field named "avatar".
        val part = MultipartBody.Part.createFormData(
            name = "avatar",
            filename = avatar.fileName,
            body = requestBody,
        )
        return try {
            val response = api.uploadAvatar(part)
            if (response.isSuccessful) {
                // On a non-empty confirmation the user is reloaded with the same settings as me();
                // if that reload fails, its Failure is returned even though the upload was already
                // accepted.
                val uploadResponse = response.body()
                if (uploadResponse == null) {
                    BuboApiResult.Failure(
                        code = response.code(),
                        message = "BUBO returned no profile photo confirmation.",
                    )
                } else {
                    // Reload the user, preferring the avatar fields reported by the upload response.
                    when (val meResult = executeUserCall(
                        request = { api.me() },
                        userFromBody = { it?.user },
                        emptyBodyMessage = "Session check succeeded without a user payload.",
                        clearCookiesOnUnauthorized = true,
                    )) {
                        is BuboApiResult.Success -> BuboApiResult.Success(
                            BuboAvatarUploadResult(
                                user = meResult.data.copy(
                                    avatarFilename = uploadResponse.filename?.takeIf { it.isNotBlank() }
                                        ?: meResult.data.avatarFilename,
                                    avatarUrl = uploadResponse.avatarUrl?.takeIf { it.isNotBlank() }
                                        ?: meResult.data.avatarUrl,
                                    avatarAbsoluteUrl = uploadResponse.avatarAbsoluteUrl?.takeIf { it.isNotBlank() }
                                        ?: meResult.data.avatarAbsoluteUrl,
                                ),
                                message = uploadResponse.message,
                            ),
                        )
                        is BuboApiResult.Failure -> meResult
                    }
                }
            } else {
                // As in the other session calls, a 401 wipes the cookie jar before mapping the
                // error.
                if (response.code() == HTTP_UNAUTHORIZED) {
                    clearSession()
                }
                response.toFailure()
            }
        } catch (exception: IOException) {
            BuboApiResult.Failure(
                message = "Could not reach BUBO. Check your connection and server URL.",
                cause = exception,
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: RuntimeException) {
            BuboApiResult.Failure(
                message = "Unexpected BUBO API error.",
                cause = exception,
            )
        }
    }

    /**
     * Shared body of the profile edits: the request lambda is only invoked inside the try, so
     * network and runtime errors it throws are caught here; a 2xx without a user becomes a Failure
     * with the caller's message.
     */
    private suspend fun executeProfileUpdateCall(
        request: suspend () -> Response<BuboAuthResponse>,
        emptyBodyMessage: String,
    ): BuboApiResult<BuboProfileUpdateResult> =
        try {
            val response = request()
            if (response.isSuccessful) {
                val body = response.body()
                val user = body?.user
                if (body == null || user == null) {
                    BuboApiResult.Failure(
                        code = response.code(),
                        message = emptyBodyMessage,
                    )
                } else {
                    BuboApiResult.Success(
                        BuboProfileUpdateResult(
                            user = user,
                            message = body.message,
                            verificationEmailSent = body.verificationEmailSent,
                        ),
                    )
                }
            } else {
                // Profile edits always clear the session on 401, with no opt-out flag.
                if (response.code() == HTTP_UNAUTHORIZED) {
                    clearSession()
                }
                response.toFailure()
            }
        } catch (exception: IOException) {
            BuboApiResult.Failure(
                message = "Could not reach BUBO. Check your connection and server URL.",
                cause = exception,
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: RuntimeException) {
            BuboApiResult.Failure(
                message = "Unexpected BUBO API error.",
                cause = exception,
            )
        }

    /**
     * Local sign-out always happens. Cookies are cleared once the server answers, whatever the
     * status, and also in every catch branch, so a failed, unreachable or cancelled logout still
     * leaves no session behind.
     */
    override suspend fun logout(): BuboApiResult<Unit> =
        try {
            val response = api.logout()
            // Runs before the status check, so even a 500 from the server leaves the jar empty.
            clearSession()
            if (response.isSuccessful) {
                BuboApiResult.Success(Unit)
            } else {
                // The Failure still reflects the server status, though cookies are already gone.
                response.toFailure()
            }
        } catch (exception: IOException) {
            clearSession()
            BuboApiResult.Failure(
                message = "Signed out locally. BUBO could not confirm server logout.",
                cause = exception,
            )
        } catch (exception: CancellationException) {
            // Cookies are cleared before rethrowing so a cancelled logout still ends the local
            // session.
            clearSession()
            throw exception
        } catch (exception: RuntimeException) {
            clearSession()
            BuboApiResult.Failure(
                message = "Signed out locally after an unexpected logout error.",
                cause = exception,
            )
        }

    /**
     * Clears the shared cookie jar; it is public through the gateway and also called internally on
     * 401 and on every logout path.
     */
    override fun clearSession() {
        cookieJar.clear()
    }

    /**
     * Generic over the response body type so callers pick the user out; userFromBody receives the
     * raw nullable body, and a null result at any level turns a 2xx into a Failure with
     * emptyBodyMessage.
     */
    private suspend fun <T> executeUserCall(
        request: suspend () -> Response<T>,
        userFromBody: (T?) -> BuboUser?,
        emptyBodyMessage: String,
        clearCookiesOnUnauthorized: Boolean = false,
    ): BuboApiResult<BuboUser> =
        try {
            val response = request()
            if (response.isSuccessful) {
                // For example a 200 whose body has user = null yields Failure(code = 200, message
                // = emptyBodyMessage).
                userFromBody(response.body())?.let { user ->
                    BuboApiResult.Success(user)
                } ?: BuboApiResult.Failure(
                    code = response.code(),
                    message = emptyBodyMessage,
                )
            } else {
                // Only callers that opt in drop the session on 401; login leaves cookies as they
                // are, since a 401 there is a rejected attempt.
                if (clearCookiesOnUnauthorized && response.code() == HTTP_UNAUTHORIZED) {
                    clearSession()
                }
                response.toFailure()
            }
        } catch (exception: IOException) {
            BuboApiResult.Failure(
                message = "Could not reach BUBO. Check your connection and server URL.",
                cause = exception,
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: RuntimeException) {
            BuboApiResult.Failure(
                message = "Unexpected BUBO API error.",
                cause = exception,
            )
        }

    /**
     * Message precedence is the server's "error" field, then the HTTP reason phrase if not blank,
     * then a fixed text; a 429 with body {"error":"Slow down"} and no reason phrase yields "Slow
     * down".
     */
    private fun Response<*>.toFailure(): BuboApiResult.Failure {
        val errorResponse = parseErrorResponse()
        return BuboApiResult.Failure(
            code = code(),
            message = errorResponse?.error
                ?: message().takeIf { it.isNotBlank() }
                ?: "BUBO request failed.",
            errorCode = errorResponse?.errorCode,
            retryAfterSeconds = errorResponse?.retryAfterSeconds
                ?: headers()["Retry-After"]?.toIntOrNull(),
        )
    }

    /**
     * Returns null when there is no error body or it is not valid JSON for BuboApiErrorResponse,
     * because runCatching absorbs the parse exception; use closes the reader either way.
     */
    private fun Response<*>.parseErrorResponse(): BuboApiErrorResponse? =
        runCatching {
            // The error body is read at most once through this reader, so toFailure calls
            // parseErrorResponse a single time and reuses its result.
            errorBody()?.charStream()?.use { reader ->
                gson.fromJson(reader, BuboApiErrorResponse::class.java)
            }
        }.getOrNull()

    companion object {
        // Compared against response.code() wherever an unauthorized answer must clear the session.
        private const val HTTP_UNAUTHORIZED = 401
    }
}
