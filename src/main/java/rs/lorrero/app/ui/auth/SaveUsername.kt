/*
 * Passes the new username string unchanged to the auth controller's update.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

suspend fun saveUsername(
    authController: BuboAuthController,
    username: String,
) {
    authController.updateUsername(username)
}
