/*
 * Suspends while forwarding the new password and its confirmation unchanged to the auth
 * controller's completePasswordReset.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

suspend fun completePasswordReset(
    authController: BuboAuthController,
    password: String,
    passwordConfirmation: String
) {
    authController.completePasswordReset(password, passwordConfirmation)
}
