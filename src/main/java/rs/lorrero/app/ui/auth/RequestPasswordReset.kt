/*
 * Suspending pass-through of the email to the auth controller's requestPasswordReset.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

suspend fun requestPasswordReset(
    authController: BuboAuthController,
    email: String
) {
    authController.requestPasswordReset(email)
}
