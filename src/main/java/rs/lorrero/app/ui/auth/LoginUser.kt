/*
 * Suspends while passing the username and password straight to the auth controller's login.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

suspend fun loginUser(
    authController: BuboAuthController,
    username: String,
    password: String
) {
    authController.login(username, password)
}
