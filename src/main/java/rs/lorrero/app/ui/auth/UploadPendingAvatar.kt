/*
 * Suspending wrapper that hands a pending avatar to the auth controller's uploadAvatar call.
 */
package rs.lorrero.app.ui.auth

import rs.lorrero.app.data.auth.BuboAuthController
import rs.lorrero.app.data.auth.BuboPendingAvatar

internal suspend fun uploadPendingAvatar(
    authController: BuboAuthController,
    avatar: BuboPendingAvatar,
) {
    authController.uploadAvatar(avatar)
}
