/*
 * Runs the sign-in, registration, password-reset and profile screens as one state machine,
 * published through a single StateFlow of BuboAuthUiState. Each suspend operation first writes a
 * busy or validation state, then awaits a BuboAuthGateway call and maps its Success or Failure to
 * the next state. Unauthenticated states carry a mode, error and notice text, a submitting flag
 * and an optional reset token. Authenticated states carry the user plus per-action busy flags and
 * profile messages. Profile operations return at once unless the state is already Authenticated,
 * and a 401 on any of them clears the stored session and falls back to sign-in.
 */
package rs.lorrero.app.data.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboUser

class BuboAuthController(
    private val gateway: BuboAuthGateway,
) {
    /**
     * Starts in CheckingSession, so collectors see a checking screen until restoreSession settles
     * the state.
     */
    private val _state = MutableStateFlow<BuboAuthUiState>(BuboAuthUiState.CheckingSession)
    val state: StateFlow<BuboAuthUiState> = _state.asStateFlow()

    /**
     * Asks the gateway for the current user. The state checks after the suspension make a restore
     * lose to any flow that changed the state while me() was in flight.
     */
    suspend fun restoreSession() {
        _state.value = BuboAuthUiState.CheckingSession
        when (val result = gateway.me()) {
            is BuboApiResult.Success -> {
                // Example: if openPasswordResetLink runs during me() and moves the state to
                // ResetPasswordComplete, a later Success from me() is ignored.
                if (_state.value == BuboAuthUiState.CheckingSession) {
                    // A successful call with null data means there is no session, so the sign-in
                    // form is shown instead.
                    _state.value = result.data?.let { BuboAuthUiState.Authenticated(user = it) }
                        ?: BuboAuthUiState.Unauthenticated(mode = BuboAuthMode.SignIn)
                }
            }
            is BuboApiResult.Failure -> {
                // Clearing happens only on a 401 and only when no other flow has taken over.
                // Otherwise a login that finished during the check would lose its session, and an
                // offline start or a passing server error would wipe a valid one.
                if (_state.value == BuboAuthUiState.CheckingSession) {
                    if (result.code == HTTP_UNAUTHORIZED) gateway.clearSession()
                    _state.value = BuboAuthUiState.Unauthenticated(mode = BuboAuthMode.SignIn)
                }
            }
        }
    }

    /**
     * Applies only on the unauthenticated screens. Switching mode drops any error, notice,
     * submitting flag and reset token.
     */
    fun setAuthMode(mode: BuboAuthMode) {
        val current = _state.value as? BuboAuthUiState.Unauthenticated ?: return
        // Returns without writing when the mode is unchanged and there is nothing to clear.
        if (current.mode == mode && current.errorMessage.isNullOrBlank() && current.noticeMessage.isNullOrBlank() && !current.isSubmitting) return

        _state.value = current.copy(
            mode = mode,
            isSubmitting = false,
            errorMessage = null,
            noticeMessage = null,
            resetPasswordToken = null,
        )
    }

    /**
     * Clears any stored session first, so a reset link always leads to a signed-out reset form.
     */
    fun openPasswordResetLink(token: String) {
        val cleanToken = token.trim()
        gateway.clearSession()
        // A token that is blank after trimming is stored as null and shown as an invalid link;
        // completePasswordReset then rejects it before calling the server.
        _state.value = BuboAuthUiState.Unauthenticated(
            mode = BuboAuthMode.ResetPasswordComplete,
            errorMessage = if (cleanToken.isBlank()) "This reset link is invalid. Request another reset email." else null,
            resetPasswordToken = cleanToken.takeIf { it.isNotBlank() },
        )
    }

    suspend fun login(username: String, password: String) {
        // Only the username is trimmed; the password is sent exactly as typed, so surrounding
        // spaces count.
        val cleanUsername = username.trim()
        if (cleanUsername.isEmpty() || password.isEmpty()) {
            _state.value = BuboAuthUiState.Unauthenticated(
                mode = BuboAuthMode.SignIn,
                errorMessage = "Enter your username and password.",
            )
            return
        }

        // Each call builds a fresh Unauthenticated state, so earlier errors and notices are
        // dropped while the request runs.
        _state.value = BuboAuthUiState.Unauthenticated(
            mode = BuboAuthMode.SignIn,
            isSubmitting = true,
        )
        when (val result = gateway.login(cleanUsername, password)) {
            is BuboApiResult.Success -> {
                _state.value = BuboAuthUiState.Authenticated(user = result.data)
            }
            is BuboApiResult.Failure -> {
                // The failure message is shown as is. Unlike restoreSession, no session is cleared
                // here.
                _state.value = BuboAuthUiState.Unauthenticated(
                    mode = BuboAuthMode.SignIn,
                    errorMessage = result.message,
                )
            }
        }
    }

    suspend fun register(
        username: String,
        email: String,
        password: String,
        passwordConfirmation: String,
    ) {
        val cleanName = username.trim()
        val cleanEmail = email.trim()
        // The first failing check wins. Example: a blank username with mismatched passwords
        // reports only "Enter a username.". Passwords are compared untrimmed.
        val validationError = when {
            cleanName.isEmpty() -> "Enter a username."
            cleanEmail.isEmpty() -> "Enter an email address."
            password.isEmpty() -> "Enter a password."
            passwordConfirmation.isEmpty() -> "Confirm your password."
            password != passwordConfirmation -> "Passwords do not match."
            else -> null
        }
        if (validationError != null) {
            _state.value = BuboAuthUiState.Unauthenticated(
                mode = BuboAuthMode.Register,
                errorMessage = validationError,
            )
            return
        }

        _state.value = BuboAuthUiState.Unauthenticated(
            mode = BuboAuthMode.Register,
            isSubmitting = true,
        )
        // The trimmed name and email go to the server, but the password is sent unchanged.
        when (val result = gateway.register(cleanName, cleanEmail, password)) {
            is BuboApiResult.Success -> {
                // The server message becomes the profile notice; openProfileOnStart marks a fresh registration.
                _state.value = BuboAuthUiState.Authenticated(
                    user = result.data.user,
                    profileNoticeMessage = result.data.message?.takeIf { it.isNotBlank() },
                    openProfileOnStart = true,
                )
            }
            is BuboApiResult.Failure -> {
                _state.value = BuboAuthUiState.Unauthenticated(
                    mode = BuboAuthMode.Register,
                    errorMessage = result.message,
                )
            }
        }
    }

    /**
     * A reset request never signs anyone in. Success and failure both stay in ResetPassword mode,
     * so the form remains on screen.
     */
    suspend fun requestPasswordReset(email: String) {
        val cleanEmail = email.trim()
        if (cleanEmail.isEmpty()) {
            _state.value = BuboAuthUiState.Unauthenticated(
                mode = BuboAuthMode.ResetPassword,
                errorMessage = "Enter your email address.",
            )
            return
        }

        _state.value = BuboAuthUiState.Unauthenticated(
            mode = BuboAuthMode.ResetPassword,
            isSubmitting = true,
        )
        when (val result = gateway.requestPasswordReset(cleanEmail)) {
            is BuboApiResult.Success -> {
                // A null or blank server message falls back to the default notice text.
                _state.value = BuboAuthUiState.Unauthenticated(
                    mode = BuboAuthMode.ResetPassword,
                    noticeMessage = result.data.message?.takeIf { it.isNotBlank() }
                        ?: "Check your email for the reset link.",
                )
            }
            is BuboApiResult.Failure -> {
                _state.value = BuboAuthUiState.Unauthenticated(
                    mode = BuboAuthMode.ResetPassword,
                    errorMessage = result.message,
                )
            }
        }
    }

    /**
     * Takes the reset token from the current state rather than as an argument, so it depends on
     * openPasswordResetLink having stored one. Outside Unauthenticated it does nothing.
     */
    suspend fun completePasswordReset(password: String, passwordConfirmation: String) {
        val current = _state.value as? BuboAuthUiState.Unauthenticated ?: return
        val token = current.resetPasswordToken?.trim().orEmpty()
        val validationError = when {
            token.isEmpty() -> "This reset link is invalid. Request another reset email."
            password.isEmpty() -> "Enter a new password."
            passwordConfirmation.isEmpty() -> "Confirm your new password."
            password != passwordConfirmation -> "Passwords do not match."
            else -> null
        }
        if (validationError != null) {
            // copy keeps the other fields of the current state. The token is re-stored trimmed, or
            // as null when it is blank.
            _state.value = current.copy(
                mode = BuboAuthMode.ResetPasswordComplete,
                errorMessage = validationError,
                noticeMessage = null,
                isSubmitting = false,
                resetPasswordToken = token.takeIf { it.isNotBlank() },
            )
            return
        }

        _state.value = current.copy(
            mode = BuboAuthMode.ResetPasswordComplete,
            errorMessage = null,
            noticeMessage = null,
            isSubmitting = true,
            resetPasswordToken = token,
        )
        when (val result = gateway.completePasswordReset(token, password)) {
            is BuboApiResult.Success -> {
                // After a successful reset the local session is cleared and the user returns to
                // sign-in with a notice.
                gateway.clearSession()
                _state.value = BuboAuthUiState.Unauthenticated(
                    mode = BuboAuthMode.SignIn,
                    noticeMessage = result.data.message?.takeIf { it.isNotBlank() }
                        ?: "Password updated. Sign in with your new password.",
                )
            }
            is BuboApiResult.Failure -> {
                // On failure the token is kept, so the user can correct the passwords and try
                // again with the same link.
                _state.value = current.copy(
                    mode = BuboAuthMode.ResetPasswordComplete,
                    errorMessage = result.message,
                    noticeMessage = null,
                    isSubmitting = false,
                    resetPasswordToken = token,
                )
            }
        }
    }

    /**
     * Only for signed-in users. The notice uses the server message first; otherwise
     * verificationEmailSent picks between "sent" and "already verified".
     */
    suspend fun resendVerificationEmail() {
        val current = _state.value as? BuboAuthUiState.Authenticated ?: return
        _state.value = current.copy(
            isSendingVerificationEmail = true,
            profileErrorMessage = null,
            profileNoticeMessage = null,
        )
        when (val result = gateway.resendVerificationEmail()) {
            is BuboApiResult.Success -> {
                updateAuthenticatedUser(
                    user = result.data.user,
                    profileNoticeMessage = result.data.message?.takeIf { it.isNotBlank() }
                        ?: if (result.data.verificationEmailSent) "Verification email sent." else "Your email is already verified.",
                )
            }
            is BuboApiResult.Failure -> handleAuthenticatedFailure(result)
        }
    }

    /**
     * Reloads the user while staying signed in. If the server returns no user, the current one is
     * kept; passing false refreshes without a success notice.
     */
    suspend fun refreshAuthenticatedUser(showSuccessNotice: Boolean = true) {
        val current = _state.value as? BuboAuthUiState.Authenticated ?: return
        _state.value = current.copy(
            isRefreshingProfile = true,
            profileErrorMessage = null,
            profileNoticeMessage = null,
        )
        // Unlike restoreSession, a failure here reaches handleAuthenticatedFailure, so only a 401
        // signs the user out.
        when (val result = gateway.me()) {
            is BuboApiResult.Success -> updateAuthenticatedUser(
                user = result.data ?: current.user,
                profileNoticeMessage = if (showSuccessNotice) "Profile refreshed." else null,
            )
            is BuboApiResult.Failure -> handleAuthenticatedFailure(result)
        }
    }

    suspend fun updateUsername(username: String) {
        val current = _state.value as? BuboAuthUiState.Authenticated ?: return
        val cleanUsername = username.trim()
        // A blank name is rejected locally through setProfileError, with no request and no busy
        // flag set.
        if (cleanUsername.isEmpty()) {
            setProfileError("Enter a username.")
            return
        }

        _state.value = current.copy(
            isUpdatingUsername = true,
            profileErrorMessage = null,
            profileNoticeMessage = null,
        )
        when (val result = gateway.updateUsername(cleanUsername)) {
            is BuboApiResult.Success -> updateAuthenticatedUser(
                user = result.data.user,
                profileNoticeMessage = result.data.message?.takeIf { it.isNotBlank() } ?: "Username updated.",
            )
            is BuboApiResult.Failure -> handleAuthenticatedFailure(result)
        }
    }

    suspend fun updateEmail(email: String) {
        val current = _state.value as? BuboAuthUiState.Authenticated ?: return
        val cleanEmail = email.trim()
        // Same local check as updateUsername. On success the notice says whether a verification
        // email was sent, unless the server sent its own message.
        if (cleanEmail.isEmpty()) {
            setProfileError("Enter an email address.")
            return
        }

        _state.value = current.copy(
            isUpdatingEmail = true,
            profileErrorMessage = null,
            profileNoticeMessage = null,
        )
        when (val result = gateway.updateEmail(cleanEmail)) {
            is BuboApiResult.Success -> updateAuthenticatedUser(
                user = result.data.user,
                profileNoticeMessage = result.data.message?.takeIf { it.isNotBlank() }
                    ?: if (result.data.verificationEmailSent) "Verification email sent." else "Email updated.",
            )
            is BuboApiResult.Failure -> handleAuthenticatedFailure(result)
        }
    }

    suspend fun uploadAvatar(avatar: BuboPendingAvatar) {
        val current = _state.value as? BuboAuthUiState.Authenticated ?: return
        // An image with zero bytes is refused before any upload starts.
        if (avatar.bytes.isEmpty()) {
            setProfileError("That image is empty.")
            return
        }

        _state.value = current.copy(
            isUploadingAvatar = true,
            profileErrorMessage = null,
            profileNoticeMessage = null,
        )
        when (val result = gateway.uploadAvatar(avatar)) {
            is BuboApiResult.Success -> updateAuthenticatedUser(
                user = result.data.user,
                profileNoticeMessage = result.data.message?.takeIf { it.isNotBlank() } ?: "Profile photo updated.",
            )
            is BuboApiResult.Failure -> handleAuthenticatedFailure(result)
        }
    }

    /**
     * Clears only the profile messages, and writes nothing when both are already null or blank.
     */
    fun clearProfileFeedback() {
        val current = _state.value as? BuboAuthUiState.Authenticated ?: return
        if (current.profileErrorMessage.isNullOrBlank() && current.profileNoticeMessage.isNullOrBlank()) return

        _state.value = current.copy(
            profileErrorMessage = null,
            profileNoticeMessage = null,
        )
    }

    /**
     * The busy flag is set only when a user is signed in. The local session is cleared whatever
     * the server answers.
     */
    suspend fun logout() {
        val current = _state.value
        if (current is BuboAuthUiState.Authenticated) {
            _state.value = current.copy(isLoggingOut = true)
        }
        val result = gateway.logout()
        gateway.clearSession()

        // A failed server logout still signs the user out locally. Its message appears as a
        // notice, not an error.
        _state.value = BuboAuthUiState.Unauthenticated(
            mode = BuboAuthMode.SignIn,
            noticeMessage = when (result) {
                is BuboApiResult.Success -> "Signed out."
                is BuboApiResult.Failure -> result.message
            },
        )
    }

    /**
     * Reads the state again after the awaited call. If it is no longer Authenticated, for example
     * after a logout finished first, the result is dropped.
     */
    private fun updateAuthenticatedUser(
        user: BuboUser,
        profileNoticeMessage: String?,
    ) {
        val current = _state.value as? BuboAuthUiState.Authenticated ?: return
        // Resets every busy flag, not just the one the calling action set.
        _state.value = current.copy(
            user = user,
            isRefreshingProfile = false,
            isUpdatingUsername = false,
            isUpdatingEmail = false,
            isUploadingAvatar = false,
            isSendingVerificationEmail = false,
            profileErrorMessage = null,
            profileNoticeMessage = profileNoticeMessage,
        )
    }

    /**
     * A 401 ends the session whichever profile action failed, and shows the expiry notice on the
     * sign-in screen.
     */
    private fun handleAuthenticatedFailure(result: BuboApiResult.Failure) {
        if (result.code == HTTP_UNAUTHORIZED) {
            gateway.clearSession()
            _state.value = BuboAuthUiState.Unauthenticated(
                mode = BuboAuthMode.SignIn,
                noticeMessage = "Your session expired. Sign in again.",
            )
            return
        }

        // For any other failure the user stays signed in: all busy flags are cleared and the
        // server message becomes the profile error.
        val current = _state.value as? BuboAuthUiState.Authenticated ?: return
        _state.value = current.copy(
            isRefreshingProfile = false,
            isUpdatingUsername = false,
            isUpdatingEmail = false,
            isUploadingAvatar = false,
            isSendingVerificationEmail = false,
            profileErrorMessage = result.message,
            profileNoticeMessage = null,
        )
    }

    /**
     * Leaves the busy flags untouched, since it is only called before any request starts.
     */
    private fun setProfileError(message: String) {
        val current = _state.value as? BuboAuthUiState.Authenticated ?: return
        _state.value = current.copy(
            profileErrorMessage = message,
            profileNoticeMessage = null,
        )
    }

    companion object {
        /**
         * The status code that clears the stored session in restoreSession and
         * handleAuthenticatedFailure.
         */
        private const val HTTP_UNAUTHORIZED = 401
    }
}
