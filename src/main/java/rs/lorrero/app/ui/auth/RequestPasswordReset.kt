package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

/**
 * Only delegates; the email goes to the controller without any check here.
 */
suspend fun requestPasswordReset(
    effectiveAuthController: BuboAuthController,
    email: String
) {
    effectiveAuthController.requestPasswordReset(email)
}
