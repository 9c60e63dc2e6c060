package rs.lorrero.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import rs.lorrero.app.R
import rs.lorrero.app.data.auth.BuboAuthUiState
import rs.lorrero.app.data.network.BuboBackendEnvironment

/** Shared composable lambdas used by the auth screens. */
internal object BuboLoginScreenLabels {
    /** Bold "forgot password" label for a text button. */
    internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.auth_forgot_password),
            fontWeight = FontWeight.Bold,
        )
    }

    /** Bold "need an account" label for a text button. */
    internal val needAccountLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.auth_need_account),
            fontWeight = FontWeight.Bold,
        )
    }

    /** Bold "already have an account" label for a text button. */
    internal val alreadyHaveAccountLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.auth_already_have_account),
            fontWeight = FontWeight.Bold,
        )
    }

    /** Bold "back to sign in" label for a text button. */
    internal val backToSignInLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.auth_back_to_sign_in),
            fontWeight = FontWeight.Bold,
        )
    }

    /** Bold "request another reset" label for a text button. */
    internal val requestAnotherResetLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.auth_request_another_reset),
            fontWeight = FontWeight.Bold,
        )
    }

    /** Login screen with a default unauthenticated state and no-op callbacks. */
    internal val loginScreenPreview: @Composable () -> Unit = {
        val uiState = BuboAuthUiState.Unauthenticated()
        val backendEnvironment = BuboBackendEnvironment.Local
        BuboLoginScreen(
            uiState,
            false,
            { email, password -> },
            { email, password, confirmPassword, name -> },
            {},
            { email, password -> },
            {},
            backendEnvironment,
            {},
        )
    }

    /** Login screen content inside the auth scaffold without dynamic color. */
    internal val authScaffoldPreview: @Composable () -> Unit = {
        BuboAuthScaffold(
            false,
            loginScreenPreview,
        )
    }
}
