/*
 * Outcome wrapper: Success holds the data, while Failure extends BuboApiResult<Nothing> so that,
 * through out T, it fits any result type.
 */
package rs.lorrero.app.data.network

sealed class BuboApiResult<out T> {
    data class Success<T>(val data: T) : BuboApiResult<T>()
    data class Failure(
        val code: Int? = null,
        val message: String,
        val errorCode: String? = null,
        val retryAfterSeconds: Int? = null,
        val cause: Throwable? = null
    ) : BuboApiResult<Nothing>()
}
