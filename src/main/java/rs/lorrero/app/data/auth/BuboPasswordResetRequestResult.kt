/*
 * Carries an optional server message returned after a password reset request.
 */
package rs.lorrero.app.data.auth

data class BuboPasswordResetRequestResult(
    val message: String? = null,
)
