/*
 * Bundles the updated user, an optional message and whether verification mail was sent.
 */
package rs.lorrero.app.data.auth

import rs.lorrero.app.data.network.BuboUser

data class BuboProfileUpdateResult(
    val user: BuboUser,
    val message: String? = null,
    val verificationEmailSent: Boolean = false,
)
