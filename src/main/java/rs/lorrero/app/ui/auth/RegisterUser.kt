/*
 * Suspends while forwarding the username, email, password and confirmation, in that order, to the
 * auth controller's register.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

suspend fun registerUser(
    authController: BuboAuthController,
    username: String,
    email: String,
    password: String,
    passwordConfirmation: String
) {
    authController.register(username, email, password, passwordConfirmation)
}
