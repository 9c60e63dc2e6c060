/*
 * Holds the API base URL and call timeout, and gives the base URL in the trailing-slash form
 * Retrofit requires.
 */
package rs.lorrero.app.data.network

data class BuboApiConfig(
    val baseUrl: String = "https://chat-backend.example/",
    val callTimeoutSeconds: Long = 30L
) {
    fun normalizedBaseUrl(): String {
        val trimmedBaseUrl = baseUrl.trim()
        // Blank input throws IllegalArgumentException; for example " host/api " becomes
        // "host/api/".
        require(trimmedBaseUrl.isNotEmpty()) { "BUBO API base URL cannot be blank." }
        return if (trimmedBaseUrl.endsWith("/")) {
            trimmedBaseUrl
        } else {
            "$trimmedBaseUrl/"
        }
    }

    companion object {
        const val SESSION_COOKIE_NAME = "session_token"
    }
}
