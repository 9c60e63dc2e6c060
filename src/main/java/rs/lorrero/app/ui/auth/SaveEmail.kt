/*
 * Passes the new email string unchanged to the auth controller's update.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

suspend fun saveEmail(
    authController: BuboAuthController,
    email: String,
) {
    authController.updateEmail(email)
}
