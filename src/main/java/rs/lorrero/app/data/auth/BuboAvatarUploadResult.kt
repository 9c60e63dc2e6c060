/*
 * Carries the user returned after an avatar upload, plus an optional message.
 */
package rs.lorrero.app.data.auth

import rs.lorrero.app.data.network.BuboUser

data class BuboAvatarUploadResult(
    val user: BuboUser,
    val message: String? = null,
)
