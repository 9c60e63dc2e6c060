/*
 * Refreshes the authenticated user through the auth controller, suspending until that call
 * returns.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController

suspend fun refreshAuthSession(authController: BuboAuthController) {
    authController.refreshAuthenticatedUser()
}
