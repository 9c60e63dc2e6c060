/*
 * Declares the suspending calls for the session, registration, password reset, profile edits,
 * avatar upload and verification email, each returning its payload inside BuboApiResult.
 */
package rs.lorrero.app.data.auth

import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboUser

interface BuboAuthGateway {
    /**
     * The user type is nullable, so a successful result may still hold no user.
     */
    suspend fun me(): BuboApiResult<BuboUser?>

    suspend fun requestPasswordReset(email: String): BuboApiResult<BuboPasswordResetRequestResult>

    suspend fun completePasswordReset(
        token: String,
        password: String,
    ): BuboApiResult<BuboPasswordResetCompleteResult>

    suspend fun register(
        username: String,
        email: String,
        password: String,
    ): BuboApiResult<BuboRegisterResult>

    suspend fun login(
        username: String,
        password: String,
    ): BuboApiResult<BuboUser>

    suspend fun logout(): BuboApiResult<Unit>

    suspend fun updateUsername(username: String): BuboApiResult<BuboProfileUpdateResult>

    suspend fun updateEmail(email: String): BuboApiResult<BuboProfileUpdateResult>

    suspend fun uploadAvatar(avatar: BuboPendingAvatar): BuboApiResult<BuboAvatarUploadResult>

    suspend fun resendVerificationEmail(): BuboApiResult<BuboEmailVerificationResult>

    /**
     * Unlike every other member, this is not a suspend function, so it can be called outside a
     * coroutine.
     */
    fun clearSession()
}
