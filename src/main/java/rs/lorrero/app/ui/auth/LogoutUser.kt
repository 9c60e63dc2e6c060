/*
 * Suspending pass-through to the auth controller's logout, with no other arguments.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

suspend fun logoutUser(authController: BuboAuthController) {
    authController.logout()
}
