package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

/**
 * Takes no email or token; only the two password fields are forwarded.
 */
suspend fun completePasswordReset(
    effectiveAuthController: BuboAuthController,
    password: String,
    passwordConfirmation: String
) {
    effectiveAuthController.completePasswordReset(password, passwordConfirmation)
}
