/*
 * Suspending wrapper asking the auth controller to resend the verification email.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

internal suspend fun resendVerificationEmail(
    authController: BuboAuthController,
) {
    authController.resendVerificationEmail()
}
