/*
 * Models the auth flow as one of three states: checking the session, signed out with a form mode,
 * or signed in with a user.
 */
package rs.lorrero.app.data.auth

import rs.lorrero.app.data.network.BuboUser

sealed interface BuboAuthUiState {
    data object CheckingSession : BuboAuthUiState

    /**
     * The defaults give an idle sign-in form with no messages and no reset token.
     */
    data class Unauthenticated(
        val mode: BuboAuthMode = BuboAuthMode.SignIn,
        val isSubmitting: Boolean = false,
        val errorMessage: String? = null,
        val noticeMessage: String? = null,
        val resetPasswordToken: String? = null,
    ) : BuboAuthUiState

    /**
     * Each profile action has its own Boolean, so several can run at once. All of them share one
     * error field and one notice field.
     */
    data class Authenticated(
        val user: BuboUser,
        val isLoggingOut: Boolean = false,
        val isRefreshingProfile: Boolean = false,
        val isUpdatingUsername: Boolean = false,
        val isUpdatingEmail: Boolean = false,
        val isUploadingAvatar: Boolean = false,
        val isSendingVerificationEmail: Boolean = false,
        val profileErrorMessage: String? = null,
        val profileNoticeMessage: String? = null,
        val openProfileOnStart: Boolean = false,
    ) : BuboAuthUiState
}
