package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

/**
 * Only delegates; any failure or state change comes from the controller's login.
 */
suspend fun loginUser(
    effectiveAuthController: BuboAuthController,
    username: String,
    password: String
) {
    effectiveAuthController.login(username, password)
}
