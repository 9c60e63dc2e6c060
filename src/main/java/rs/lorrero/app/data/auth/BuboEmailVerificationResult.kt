/*
 * Pairs the user with an optional message and whether a verification email went out, false by
 * default.
 */
package rs.lorrero.app.data.auth

import rs.lorrero.app.data.network.BuboUser

data class BuboEmailVerificationResult(
    val user: BuboUser,
    val message: String? = null,
    val verificationEmailSent: Boolean = false,
)
