/*
 * Lays out the signed-out screens: a scrolling frame with the logo and one form card whose fields,
 * main button and links depend on the mode held in the Unauthenticated state. The form keeps typed
 * values in its own saveable state and hands them out through the callbacks only when the main
 * button is pressed. Mode links call onModeChange and wait for the new mode to come back in state.
 * When showBackendPicker is set, the card also lists selectable backends as chips.
 */
package rs.lorrero.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import rs.lorrero.app.R
import rs.lorrero.app.data.auth.BuboAuthMode
import rs.lorrero.app.data.auth.BuboAuthUiState
import rs.lorrero.app.data.network.BuboBackendEnvironment
import rs.lorrero.app.ui.components.BuboLogo
import rs.lorrero.app.ui.components.buboOutlinedTextFieldColors
import rs.lorrero.app.ui.components.buboPrimaryButtonColors
import rs.lorrero.app.ui.theme.BuboDanger
import rs.lorrero.app.ui.theme.BuboNight
import rs.lorrero.app.ui.theme.BuboSuccess
import rs.lorrero.app.ui.theme.buboPanelColor
import rs.lorrero.app.ui.theme.buboScreenColor
import rs.lorrero.app.ui.theme.buboSecondaryTextColor

/**
 * The signed-out frame: the BUBO logo over the form, on the screen colour (night blue when dark).
 */
@Composable
fun BuboAuthScaffold(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    // The background is applied before safeDrawingPadding, so the colour fills behind the system
    // bars while the content stays inside the safe area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (darkTheme) BuboNight else buboScreenColor())
            .safeDrawingPadding(),
    ) {
        // verticalScroll comes before padding, so the whole column, padding included, scrolls when
        // the keyboard or a small screen leaves too little height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // darkTheme picks the logo variant that matches the background chosen above.
            BuboLogo(modifier = Modifier.size(88.dp), darkBackground = darkTheme)
            content()
        }
    }
}

/**
 * Sign in, register, request a reset and complete one, by the state's mode. The username and email
 * survive mode switches, so a username typed before "Need an account?" is kept.
 */
@Composable
fun BuboLoginScreen(
    state: BuboAuthUiState.Unauthenticated,
    showBackendPicker: Boolean,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String, String, String) -> Unit,
    onRequestPasswordReset: (String) -> Unit,
    onCompletePasswordReset: (String, String) -> Unit,
    onModeChange: (BuboAuthMode) -> Unit,
    backendEnvironment: BuboBackendEnvironment,
    onSelectBackend: (BuboBackendEnvironment) -> Unit,
) {
    // Username and email are restored after recreation. The password fields are restored too, but
    // the effect below then clears them.
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    // One toggle unmasks or masks both password fields together.
    var showPassword by rememberSaveable { mutableStateOf(false) }
    val mode = state.mode
    // Passwords are not carried from one form to the next.
    LaunchedEffect(mode) {
        // LaunchedEffect also runs on first composition, including after recreation, so restored
        // password text is cleared as well.
        password = ""
        confirmation = ""
    }
    // Destructures one resource Triple per mode: the heading, the line under it and the small note
    // below the button.
    val (title, description, note) = when (mode) {
        BuboAuthMode.SignIn -> Triple(R.string.auth_welcome_back, R.string.auth_sign_in_description, R.string.auth_sign_in_note)
        BuboAuthMode.Register -> Triple(R.string.auth_create_your_account, R.string.auth_register_description, R.string.auth_register_note)
        BuboAuthMode.ResetPassword -> Triple(R.string.auth_reset_password, R.string.auth_reset_description, R.string.auth_reset_note)
        BuboAuthMode.ResetPasswordComplete -> Triple(R.string.auth_choose_new_password, R.string.auth_reset_complete_description, R.string.auth_reset_complete_note)
    }

    Surface(shape = RoundedCornerShape(24.dp), color = buboPanelColor(), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(title), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Text(stringResource(description), color = buboSecondaryTextColor())
            // Error and notice each show only when set, and both can appear at once.
            state.errorMessage?.let { Text(it, color = BuboDanger, fontWeight = FontWeight.Bold) }
            state.noticeMessage?.let { Text(it, color = BuboSuccess, fontWeight = FontWeight.Bold) }

            // Fields per mode: username for sign-in and register, and email for register and the
            // reset request. The password shows for every mode but the reset request, and the
            // confirmation only for register and reset completion.
            if (mode == BuboAuthMode.SignIn || mode == BuboAuthMode.Register) {
                AuthField(username, { username = it }, R.string.auth_username)
            }
            if (mode == BuboAuthMode.Register || mode == BuboAuthMode.ResetPassword) {
                AuthField(email, { email = it }, R.string.auth_email, KeyboardType.Email)
            }
            if (mode != BuboAuthMode.ResetPassword) {
                // isNew switches both labels to the new-password wording used when completing a
                // reset.
                val isNew = mode == BuboAuthMode.ResetPasswordComplete
                // The hidden flag is the inverse of showPassword.
                AuthField(password, { password = it }, if (isNew) R.string.auth_new_password else R.string.auth_password, KeyboardType.Password, !showPassword)
                if (mode != BuboAuthMode.SignIn) {
                    AuthField(confirmation, { confirmation = it }, if (isNew) R.string.auth_confirm_new_password else R.string.auth_confirm_password, KeyboardType.Password, !showPassword)
                }
                TextButton(onClick = { showPassword = !showPassword }) {
                    Text(stringResource(if (showPassword) R.string.auth_hide_password else R.string.auth_show_password))
                }
            }

            // Each mode sends only the fields it shows. An email typed during a register attempt
            // is not sent on sign-in, and completing a reset sends no username or email.
            Button(
                onClick = {
                    when (mode) {
                        BuboAuthMode.SignIn -> onLogin(username, password)
                        BuboAuthMode.Register -> onRegister(username, email, password, confirmation)
                        BuboAuthMode.ResetPassword -> onRequestPasswordReset(email)
                        BuboAuthMode.ResetPasswordComplete -> onCompletePasswordReset(password, confirmation)
                    }
                },
                enabled = !state.isSubmitting,
                colors = buboPrimaryButtonColors(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    stringResource(
                        when (mode) {
                            BuboAuthMode.SignIn -> R.string.auth_sign_in
                            BuboAuthMode.Register -> R.string.auth_create_account
                            BuboAuthMode.ResetPassword -> R.string.auth_send_reset_email
                            BuboAuthMode.ResetPasswordComplete -> R.string.auth_update_password
                        },
                    ),
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Text(stringResource(note), color = buboSecondaryTextColor(), fontSize = 13.sp)

            // Each mode links only to the modes reachable from it; completing a reset can go back
            // to requesting one or to sign-in.
            when (mode) {
                BuboAuthMode.SignIn -> {
                    TextButton(onClick = { onModeChange(BuboAuthMode.ResetPassword) }, content = BuboLoginScreenLabels.forgotPasswordLabel)
                    TextButton(onClick = { onModeChange(BuboAuthMode.Register) }, content = BuboLoginScreenLabels.needAccountLabel)
                }
                BuboAuthMode.Register -> TextButton(onClick = { onModeChange(BuboAuthMode.SignIn) }, content = BuboLoginScreenLabels.alreadyHaveAccountLabel)
                BuboAuthMode.ResetPassword -> TextButton(onClick = { onModeChange(BuboAuthMode.SignIn) }, content = BuboLoginScreenLabels.backToSignInLabel)
                BuboAuthMode.ResetPasswordComplete -> {
                    TextButton(onClick = { onModeChange(BuboAuthMode.ResetPassword) }, content = BuboLoginScreenLabels.requestAnotherResetLabel)
                    TextButton(onClick = { onModeChange(BuboAuthMode.SignIn) }, content = BuboLoginScreenLabels.backToSignInLabel)
                }
            }

            // Choosing a chip only calls onSelectBackend. The selection mark follows the
            // backendEnvironment passed back in, not the tap itself.
            if (showBackendPicker) {
                Text(stringResource(R.string.auth_debug_backend), fontWeight = FontWeight.Bold, color = buboSecondaryTextColor())
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BuboBackendEnvironment.debugSelectable().forEach { environment ->
                        FilterChip(
                            selected = environment == backendEnvironment,
                            onClick = { onSelectBackend(environment) },
                            label = { Text(environment.label) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A single-line outlined field whose label is a string resource id. When hidden is set,
 * PasswordVisualTransformation masks the text without changing the value.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    hidden: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = buboOutlinedTextFieldColors(),
        modifier = Modifier.fillMaxWidth(),
    )
}
