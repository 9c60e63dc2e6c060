/*
 * Holds the optional message and username returned when a password reset completes.
 */
package rs.lorrero.app.data.auth

data class BuboPasswordResetCompleteResult(
    val message: String? = null,
    val username: String? = null,
)
