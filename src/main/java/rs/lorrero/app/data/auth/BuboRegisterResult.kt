/*
 * Pairs the newly registered user with an optional server message.
 */
package rs.lorrero.app.data.auth

import rs.lorrero.app.data.network.BuboUser

data class BuboRegisterResult(
    val user: BuboUser,
    val message: String? = null,
)
