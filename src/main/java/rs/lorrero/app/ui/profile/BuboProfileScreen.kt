/*
 * Renders the signed-in user's own profile from the auth and chat states passed in, and reports
 * every action through callbacks. Locally it keeps only two confirmation flags, a pick error and
 * the notification-permission flag. An image from either the photo picker or the file picker is
 * read into memory by readPickedAvatar, then handed to the upload callback or turned into an error
 * notice. The update panel collects the update controller's state flow itself and launches its
 * check and install as coroutines. The small composables at the end give every panel, row, choice
 * chip, avatar letter and notice the same look.
 */
package rs.lorrero.app.ui.profile

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import kotlinx.coroutines.launch
import rs.lorrero.app.R
import rs.lorrero.app.data.appearance.BUBO_APPEARANCE_DARK
import rs.lorrero.app.data.appearance.BUBO_APPEARANCE_LIGHT
import rs.lorrero.app.data.appearance.BUBO_APPEARANCE_SYSTEM
import rs.lorrero.app.data.auth.BuboAuthUiState
import rs.lorrero.app.data.auth.BuboPendingAvatar
import rs.lorrero.app.data.chat.BuboChatUiState
import rs.lorrero.app.data.localization.BUBO_LANGUAGE_ENGLISH
import rs.lorrero.app.data.localization.BUBO_LANGUAGE_SERBIAN
import rs.lorrero.app.data.localization.BUBO_LANGUAGE_SYSTEM
import rs.lorrero.app.data.network.BuboApiConfig
import rs.lorrero.app.data.network.BuboBackendEnvironment
import rs.lorrero.app.data.network.BuboBlockedPrivateChatUser
import rs.lorrero.app.data.notifications.BuboChatNotificationGateway
import rs.lorrero.app.data.update.BUBO_UPDATE_BUILD_TYPE_DEBUG
import rs.lorrero.app.data.update.BUBO_UPDATE_BUILD_TYPE_RELEASE
import rs.lorrero.app.data.update.BuboApkUpdateController
import rs.lorrero.app.data.update.buboApkUpdateBuildTypeMatchesInstalled
import rs.lorrero.app.data.update.isBuboApkUpdateAvailable
import rs.lorrero.app.ui.components.buboDangerButtonColors
import rs.lorrero.app.ui.components.buboOutlinedTextFieldColors
import rs.lorrero.app.ui.components.buboPrimaryButtonColors
import rs.lorrero.app.ui.theme.BuboBlue
import rs.lorrero.app.ui.theme.BuboDanger
import rs.lorrero.app.ui.theme.BuboSuccess
import rs.lorrero.app.ui.theme.buboChipColor
import rs.lorrero.app.ui.theme.buboDangerPanelColor
import rs.lorrero.app.ui.theme.buboPanelColor
import rs.lorrero.app.ui.theme.buboScreenColor
import rs.lorrero.app.ui.theme.buboSecondaryTextColor
import rs.lorrero.app.ui.theme.buboSuccessPanelColor

/**
 * The signed-in user's own profile: the account (photo, username, email and its verification,
 * account status), the blocked users, language, appearance, the notification permission, app
 * updates, and the session, backend and build the app runs with. Account actions report through
 * the auth state's notice and error, the blocked list through the chat state's.
 */
@Composable
fun BuboProfileScreen(
    state: BuboAuthUiState.Authenticated,
    chatState: BuboChatUiState,
    backendEnvironment: BuboBackendEnvironment,
    notificationGateway: BuboChatNotificationGateway,
    selectedLanguageTag: String,
    onApplyLanguage: (String) -> Unit,
    selectedAppearanceMode: String,
    onSelectAppearance: (String) -> Unit,
    onOpenHome: () -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onSaveUsername: (String) -> Unit,
    onSaveEmail: (String) -> Unit,
    onResendVerificationEmail: () -> Unit,
    onUploadAvatar: (BuboPendingAvatar) -> Unit,
    onLoadBlockedUsers: () -> Unit,
    onUnblockUser: (BuboBlockedPrivateChatUser) -> Unit,
    onClearFeedback: () -> Unit,
    updateController: BuboApkUpdateController,
) {
    // Captured by the avatar callback, which needs a Context for the content resolver and for its
    // failure message.
    val context = LocalContext.current
    val user = state.user
    // rememberSaveable keeps the two dialog flags across configuration changes, so an open
    // confirmation reappears after rotation. The pick error and permission flag use remember and
    // start fresh.
    var confirmLogout by rememberSaveable { mutableStateOf(false) }
    var choosePhoto by rememberSaveable { mutableStateOf(false) }
    var pickError by remember { mutableStateOf<String?>(null) }
    // Read from the gateway on first composition. Later updates come from the resume observer, the
    // permission result and the refresh button.
    var notificationsAllowed by remember { mutableStateOf(notificationGateway.hasNotificationPermission()) }

    // The blocked list is read again each time the screen opens.
    DisposableEffect(Unit) {
        onLoadBlockedUsers()
        // A DisposableEffect block must end with its dispose result.
        ProfileOnDisposeNothing()
    }
    // The permission may change in the system settings while the app is away.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer is set up again if the lifecycle owner changes. The
    // value returned at the end is the dispose step, run when the screen leaves or the key
    // changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) notificationsAllowed = notificationGateway.hasNotificationPermission()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ProfileOnDisposeRemoveObserver(lifecycleOwner, observer)
    }
    // The granted flag in the result is not used. The gateway is asked again, so the flag always
    // comes from the gateway's own check.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notificationsAllowed = notificationGateway.hasNotificationPermission()
    }
    // Shared by both pickers. A null Uri means the picker was cancelled and nothing changes. A
    // read failure shows a dismissible notice, and a success clears any earlier pick error before
    // uploading.
    val onAvatarPicked: (Uri?) -> Unit = { uri ->
        when (val result = uri?.let { readPickedAvatar(context, it) }) {
            is AvatarPickResult.Success -> {
                pickError = null
                onUploadAvatar(result.avatar)
            }
            is AvatarPickResult.Failure -> pickError = result.message
            null -> Unit
        }
    }
    // PickVisualMedia opens the system photo picker. GetContent below opens a document browser
    // filtered by the MIME type given at launch.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), onAvatarPicked)
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onAvatarPicked)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(buboScreenColor())
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.profile_title), fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                Text(stringResource(R.string.profile_subtitle), color = buboSecondaryTextColor())
            }
            TextButton(onClick = onOpenHome, content = BuboProfileScreenLabels.homeLabel)
        }
        // Both auth messages are cleared by one callback; the local pick error is cleared
        // separately.
        state.profileErrorMessage?.let { ProfileInfo(ProfileInfoTone.Danger, it, onDismiss = onClearFeedback) }
        state.profileNoticeMessage?.let { ProfileInfo(ProfileInfoTone.Success, it, onDismiss = onClearFeedback) }
        pickError?.let { ProfileInfo(ProfileInfoTone.Danger, it, onDismiss = { pickError = null }) }

        ProfilePanel(R.string.profile_account) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                ProfileInitial(user.username, 64)
                Column(modifier = Modifier.weight(1f)) {
                    Text(user.username.ifBlank { stringResource(R.string.common_bubo_user) }, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                    Text(user.email?.takeIf { it.isNotBlank() } ?: stringResource(R.string.profile_no_email), color = buboSecondaryTextColor())
                }
            }
            // Disabled while an upload runs, so another pick can't start a second one; the label
            // switches to the uploading text.
            Button(
                onClick = { choosePhoto = true },
                enabled = !state.isUploadingAvatar,
                colors = buboPrimaryButtonColors(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(if (state.isUploadingAvatar) R.string.profile_uploading else R.string.profile_change_photo), fontWeight = FontWeight.Bold)
            }
            // Suspension wins over restriction, so a user with both flags shows as suspended.
            val accountState = when {
                user.isSuspended -> R.string.profile_suspended
                user.isRestricted -> R.string.profile_restricted
                else -> R.string.profile_active
            }
            // takeIf gives null for non-moderators, and listOfNotNull drops it. A suspended
            // moderator reads as the suspended and moderator labels joined by " · ", and a plain
            // user gets no separator.
            ProfileRow(
                R.string.profile_account_state,
                listOfNotNull(accountState, R.string.profile_moderator.takeIf { user.isModerator }).map { stringResource(it) }.joinToString(" · "),
            )
            // Checked in order: no email, verified, verification required, then not verified. An
            // address that is verified and also flagged as required therefore shows as verified.
            ProfileRow(
                R.string.profile_email_status,
                stringResource(
                    when {
                        user.email.isNullOrBlank() -> R.string.profile_no_email
                        user.isEmailVerified -> R.string.profile_verified
                        user.emailVerificationRequired -> R.string.profile_verification_required
                        else -> R.string.profile_not_verified
                    },
                ),
            )
            // Same order as the status row. The resend button appears only for an unverified
            // address, and the notice takes the danger tone when verification is required.
            when {
                user.email.isNullOrBlank() -> ProfileInfo(ProfileInfoTone.Neutral, stringResource(R.string.profile_email_missing_body), stringResource(R.string.profile_email_missing))
                user.isEmailVerified -> ProfileInfo(ProfileInfoTone.Success, stringResource(R.string.profile_email_verified_body), stringResource(R.string.profile_email_verified))
                else -> {
                    val tone = if (user.emailVerificationRequired) ProfileInfoTone.Danger else ProfileInfoTone.Neutral
                    ProfileInfo(tone, stringResource(R.string.profile_verify_email_body), stringResource(R.string.profile_verify_email))
                    TextButton(onClick = onResendVerificationEmail, enabled = !state.isSendingVerificationEmail) {
                        Text(stringResource(if (state.isSendingVerificationEmail) R.string.profile_sending else R.string.profile_resend_email))
                    }
                }
            }
            // Reloads the whole profile through the callback; disabled while a refresh runs.
            TextButton(onClick = onRefresh, enabled = !state.isRefreshingProfile) {
                Text(stringResource(if (state.isRefreshingProfile) R.string.common_refreshing else R.string.profile_refresh_status))
            }
        }

        ProfileEditPanel(
            title = R.string.profile_edit_username,
            body = R.string.profile_edit_username_body,
            label = R.string.profile_username,
            current = user.username,
            isSaving = state.isUpdatingUsername,
            savingLabel = R.string.profile_saving_username,
            keyboardType = KeyboardType.Text,
            onSave = onSaveUsername,
        )
        // With no stored email the field starts empty, because the null becomes an empty string.
        ProfileEditPanel(
            title = R.string.profile_edit_email,
            body = R.string.profile_edit_email_body,
            label = R.string.profile_email,
            current = user.email.orEmpty(),
            isSaving = state.isUpdatingEmail,
            savingLabel = R.string.profile_saving_email,
            keyboardType = KeyboardType.Email,
            onSave = onSaveEmail,
        )

        ProfilePanel(R.string.profile_privacy_safety) {
            // The count is the size of the list currently in chat state, so it can lag until the
            // load finishes.
            ProfileRow(R.string.profile_blocked_users, stringResource(R.string.profile_blocked_users_count, chatState.blockedPrivateChatUsers.size))
            chatState.privateChatBlocksError?.let { ProfileInfo(ProfileInfoTone.Danger, it) }
            chatState.privateChatBlocksNotice?.let { ProfileInfo(ProfileInfoTone.Success, it) }
            // The empty message waits for loading to end, so "no users blocked" isn't shown before
            // the list arrives.
            if (chatState.blockedPrivateChatUsers.isEmpty() && !chatState.isLoadingPrivateChatBlocks) {
                Text(stringResource(R.string.profile_no_users_blocked), color = buboSecondaryTextColor())
            }
            chatState.blockedPrivateChatUsers.forEach { blocked ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ProfileInitial(blocked.username, 36)
                    Text(blocked.username, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // Every unblock button is disabled together while any block change is in
                    // flight.
                    TextButton(onClick = { onUnblockUser(blocked) }, enabled = !chatState.isBlockingPrivateChat) {
                        Text(stringResource(R.string.profile_unblock), color = BuboDanger, fontWeight = FontWeight.Bold)
                    }
                }
            }
            TextButton(onClick = onLoadBlockedUsers, enabled = !chatState.isLoadingPrivateChatBlocks) {
                Text(stringResource(if (chatState.isLoadingPrivateChatBlocks) R.string.profile_refreshing_blocks else R.string.profile_refresh_blocked_users))
            }
        }

        // Each chip stands for a tag constant. The chip whose tag equals the selected string is
        // highlighted, and a tag matching none highlights nothing.
        ProfilePanel(R.string.profile_language, R.string.profile_language_body) {
            ProfileChoices(
                listOf(
                    BUBO_LANGUAGE_ENGLISH to R.string.profile_language_english,
                    BUBO_LANGUAGE_SERBIAN to R.string.profile_language_serbian,
                    BUBO_LANGUAGE_SYSTEM to R.string.profile_language_system,
                ),
                selectedLanguageTag,
                onApplyLanguage,
            )
        }
        ProfilePanel(R.string.profile_appearance, R.string.profile_appearance_body) {
            ProfileChoices(
                listOf(
                    BUBO_APPEARANCE_LIGHT to R.string.profile_appearance_light,
                    BUBO_APPEARANCE_DARK to R.string.profile_appearance_dark,
                    BUBO_APPEARANCE_SYSTEM to R.string.profile_appearance_system,
                ),
                selectedAppearanceMode,
                onSelectAppearance,
            )
        }

        ProfilePanel(R.string.profile_notifications) {
            // The notice and the request button follow the local flag, not a fresh check, so they
            // are only as current as the last refresh.
            if (notificationsAllowed) {
                ProfileInfo(ProfileInfoTone.Success, stringResource(R.string.profile_notifications_allowed))
            } else {
                ProfileInfo(ProfileInfoTone.Danger, stringResource(R.string.profile_notifications_not_allowed))
                // The permission exists from Android 13; before it, notifications are allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Runs the system permission request; its result re-reads the flag through the
                    // gateway.
                    Button(
                        onClick = { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) },
                        colors = buboPrimaryButtonColors(),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(R.string.profile_notifications_allow), fontWeight = FontWeight.Bold)
                    }
                }
            }
            // A manual re-check for a permission that changed without the screen being resumed.
            TextButton(onClick = { notificationsAllowed = notificationGateway.hasNotificationPermission() }, content = BuboProfileScreenLabels.refreshNotificationStatusLabel)
        }

        ProfileUpdatePanel(updateController)

        ProfilePanel(R.string.profile_session) {
            ProfileInfo(ProfileInfoTone.Success, stringResource(R.string.profile_cookie_session_active))
            ProfileRow(R.string.profile_signed_cookie, BuboApiConfig.SESSION_COOKIE_NAME)
            // The backend label and base URL share one row value, on two lines.
            ProfileRow(R.string.profile_backend, "${backendEnvironment.label}\n${backendEnvironment.baseUrl}")
            val buildType = stringResource(if (updateController.isDebugBuild) R.string.common_debug else R.string.common_release)
            // Same version label as the update panel, followed by the localized build type.
            ProfileRow(R.string.profile_build, "${updateController.currentVersionLabel()} · $buildType")
        }

        // Opens the confirmation instead of logging out at once; disabled while a logout runs.
        Button(
            onClick = { confirmLogout = true },
            enabled = !state.isLoggingOut,
            colors = buboDangerButtonColors(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.profile_logout), fontWeight = FontWeight.ExtraBold)
        }
    }

    if (confirmLogout) {
        // The confirm button clears the flag before calling onLogout, so the dialog doesn't stay
        // up if the screen remains composed.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text(stringResource(R.string.profile_logout)) },
            text = { Text(stringResource(R.string.common_signed_in_as, user.username)) },
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; onLogout() }, content = BuboProfileScreenLabels.logoutLabel)
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }, content = BuboProfileScreenLabels.cancelLabel) },
        )
    }
    // Both choices close this dialog first and then launch a picker; its result goes through
    // onAvatarPicked.
    if (choosePhoto) {
        AlertDialog(
            onDismissRequest = { choosePhoto = false },
            title = BuboProfileScreenLabels.changePhotoTitle,
            text = { Text(stringResource(R.string.profile_change_photo_body)) },
            confirmButton = {
                Row {
                    TextButton(
                        onClick = {
                            choosePhoto = false
                            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        content = BuboProfileScreenLabels.photosLabel,
                    )
                    // GetContent takes the MIME filter as its input, so only images are offered.
                    TextButton(onClick = { choosePhoto = false; filePicker.launch("image/*") }, content = BuboProfileScreenLabels.browseFilesLabel)
                }
            },
            dismissButton = { TextButton(onClick = { choosePhoto = false }, content = BuboProfileScreenLabels.cancelLabel) },
        )
    }
}

/**
 * The update check and install, with the state's headline, detail and status; the install is
 * offered once a newer version of the installed build type is found.
 */
@Composable
private fun ProfileUpdatePanel(updateController: BuboApkUpdateController) {
    // collectAsState ties the panel to the controller's flow, so each state change recomposes it.
    val update by updateController.state.collectAsState()
    val scope = rememberCoroutineScope()
    // A check and a download block each other: both buttons are disabled while either one runs.
    val busy = update.isChecking || update.isDownloading
    val latest = update.latestManifest
    // The first match wins: checking, downloading, failure, install permission, installer opened,
    // update available, up to date, then idle. With both an error and an available update, the
    // failed texts show.
    val (headline, detail, status) = when {
        update.isChecking -> Triple(R.string.profile_update_headline_checking, R.string.profile_update_detail_checking, R.string.profile_update_status_checking)
        update.isDownloading -> Triple(R.string.profile_update_headline_downloading, R.string.profile_update_detail_downloading, R.string.profile_update_status_downloading)
        update.errorMessage != null -> Triple(R.string.profile_update_headline_failed, R.string.profile_update_detail_failed, R.string.profile_update_status_failed)
        update.installPermissionRequired -> Triple(R.string.profile_update_headline_permission, R.string.profile_update_detail_permission, R.string.profile_update_status_permission_needed)
        update.installerStarted -> Triple(R.string.profile_update_headline_installer, R.string.profile_update_detail_installer, R.string.profile_update_status_installer_opened)
        update.availableUpdate != null -> Triple(R.string.profile_update_headline_available, R.string.profile_update_detail_available, R.string.profile_update_status_available)
        latest != null -> Triple(R.string.profile_update_headline_up_to_date, R.string.profile_update_detail_up_to_date, R.string.profile_update_status_up_to_date)
        else -> Triple(R.string.profile_update_headline_idle, R.string.profile_update_detail_idle, R.string.profile_update_status_not_checked)
    }
    ProfilePanel(R.string.profile_app_updates, R.string.profile_update_body) {
        // An error or a needed permission gives danger, an available update gives success, and
        // anything else gives neutral. An error together with an update is danger because it is
        // checked first.
        val tone = when {
            update.errorMessage != null || update.installPermissionRequired -> ProfileInfoTone.Danger
            update.availableUpdate != null -> ProfileInfoTone.Success
            else -> ProfileInfoTone.Neutral
        }
        // The raw error message replaces the detail text when there is one; the headline still
        // comes from the chosen state.
        ProfileInfo(tone, update.errorMessage ?: stringResource(detail), stringResource(headline))
        ProfileRow(R.string.profile_update_status, stringResource(status))
        ProfileRow(R.string.profile_update_current_version, updateController.currentVersionLabel())
        // Shows name and code in the same format as the current version, or an unknown label
        // before any manifest has been read.
        ProfileRow(
            R.string.profile_update_latest_version,
            latest?.let { stringResource(R.string.profile_update_version_name_code, it.versionName, it.versionCode) }
                ?: stringResource(R.string.profile_update_latest_unknown),
        )
        if (latest != null) {
            // The manifest's build type is trimmed and lowercased with the root locale before
            // matching the constants, so case and surrounding spaces don't matter. Null or any
            // other value maps to unknown.
            val buildType = when (latest.buildType?.trim()?.lowercase(Locale.ROOT)) {
                BUBO_UPDATE_BUILD_TYPE_DEBUG -> R.string.profile_update_build_type_debug
                BUBO_UPDATE_BUILD_TYPE_RELEASE -> R.string.profile_update_build_type_release
                else -> R.string.profile_update_build_type_unknown
            }
            ProfileRow(R.string.profile_update_build_type, stringResource(buildType))
            // The byte count is formatted in the device's locale with short units.
            ProfileRow(R.string.profile_update_apk_size, Formatter.formatShortFileSize(LocalContext.current, latest.apkSizeBytes))
            latest.releaseDate?.let { ProfileRow(R.string.profile_update_release_date, it) }
            // Warns only when the manifest is newer than the installed version code and its build
            // type differs from the installed build.
            if (isBuboApkUpdateAvailable(updateController.currentVersionCode, latest) &&
                !buboApkUpdateBuildTypeMatchesInstalled(latest, updateController.isDebugBuild)
            ) {
                ProfileInfo(ProfileInfoTone.Danger, stringResource(R.string.profile_update_build_type_mismatch))
            }
        }
        if (update.isDownloading) {
            // The percent runs 0–100 and is scaled to 0–1, so 45 gives 0.45; with no percent yet
            // the bar shows 0.
            LinearProgressIndicator(progress = { (update.downloadProgressPercent ?: 0) / 100f }, modifier = Modifier.fillMaxWidth())
        }
        // Opens the system settings for app installs; the status text above explains why.
        if (update.installPermissionRequired) {
            Button(
                onClick = updateController::openInstallPermissionSettings,
                colors = buboPrimaryButtonColors(),
                modifier = Modifier.fillMaxWidth(),
                content = BuboProfileScreenLabels.allowInstallsLabel,
            )
        }
        // The install button exists only while an update is available, and is disabled while
        // checking or downloading.
        if (update.availableUpdate != null) {
            Button(
                onClick = { scope.launch { downloadAndInstall(updateController) } },
                enabled = !busy,
                colors = buboPrimaryButtonColors(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Label in order: downloading (with the percent when known), retry after a failure
                // or a missing permission, download again once the installer has opened, and
                // otherwise download and install.
                val label = when {
                    update.isDownloading -> update.downloadProgressPercent
                        ?.let { stringResource(R.string.profile_update_downloading_percent, it) }
                        ?: stringResource(R.string.profile_update_downloading)
                    update.installPermissionRequired || update.errorMessage != null -> stringResource(R.string.profile_update_retry_install)
                    update.installerStarted -> stringResource(R.string.profile_update_download_again)
                    else -> stringResource(R.string.profile_update_download_install)
                }
                Text(label, fontWeight = FontWeight.Bold)
            }
        }
        // The wording turns to retry once a manifest is known or an error has occurred.
        TextButton(onClick = { scope.launch { checkForUpdate(updateController) } }, enabled = !busy) {
            Text(
                stringResource(
                    when {
                        update.isChecking -> R.string.profile_update_checking
                        latest != null || update.errorMessage != null -> R.string.profile_update_retry_check
                        else -> R.string.profile_update_check
                    },
                ),
            )
        }
        // The hint changes to installer guidance once an update is available.
        Text(
            stringResource(if (update.availableUpdate != null) R.string.profile_update_installer_hint else R.string.profile_update_manifest_hint),
            color = buboSecondaryTextColor(),
            fontSize = 13.sp,
        )
    }
}

/**
 * An extension composable, so the session panel and the update panel format the installed version
 * the same way.
 */
@Composable
private fun BuboApkUpdateController.currentVersionLabel() =
    stringResource(R.string.profile_update_version_name_code, currentVersionName, currentVersionCode)

/** Reads a picked image for upload; the file name comes from its provider where it has one. */
private fun readPickedAvatar(context: Context, uri: Uri): AvatarPickResult {
    val resolver = context.contentResolver
    // Queries only the display name. A null cursor, an empty cursor or a thrown exception leaves
    // the name null through the default metadata, and the read carries on.
    val metadata = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            PickedAvatarMetadata(displayName = if (cursor.moveToFirst()) cursor.getString(0) else null)
        }
    }.getOrNull() ?: PickedAvatarMetadata()
    // The whole file is read into memory. A null stream or any exception ends the read with a
    // Failure carrying the localized read error.
    val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        ?: return AvatarPickResult.Failure(context.getString(R.string.threads_attachment_read_failed))
    // The file name falls back from the provider's display name to the Uri's last path segment,
    // and finally to "avatar". The MIME type is whatever the resolver reports, which can be null.
    return AvatarPickResult.Success(
        BuboPendingAvatar(
            fileName = metadata.displayName ?: uri.lastPathSegment ?: "avatar",
            mimeType = resolver.getType(uri),
            bytes = bytes,
            previewUri = uri.toString(),
        ),
    )
}

/**
 * A shared card: title, optional body, then the caller's content, with 10 dp between all children.
 */
@Composable
private fun ProfilePanel(title: Int, body: Int? = null, content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(24.dp), color = buboPanelColor(), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(title), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            body?.let { Text(stringResource(it), color = buboSecondaryTextColor()) }
            content()
        }
    }
}

/** A field with its own save button; it starts from the saved value and follows it after a save. */
@Composable
private fun ProfileEditPanel(
    title: Int,
    body: Int,
    label: Int,
    current: String,
    isSaving: Boolean,
    savingLabel: Int,
    keyboardType: KeyboardType,
    onSave: (String) -> Unit,
) {
    // Keyed on current: when the saved value changes, after a save or a refresh, the field resets
    // to it and any unsaved edit is dropped. Otherwise rememberSaveable keeps edits across
    // configuration changes.
    var value by rememberSaveable(current) { mutableStateOf(current) }
    ProfilePanel(title, body) {
        OutlinedTextField(
            value = value,
            onValueChange = { value = it },
            label = { Text(stringResource(label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            colors = buboOutlinedTextFieldColors(),
            modifier = Modifier.fillMaxWidth(),
        )
        // The value is passed exactly as typed, without trimming; the button is disabled only
        // while a save runs.
        Button(onClick = { onSave(value) }, enabled = !isSaving, colors = buboPrimaryButtonColors(), modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(if (isSaving) savingLabel else R.string.common_save), fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ProfileRow(label: Int, value: String) {
    // SpaceBetween puts the label on the left and the value on the right. The value is
    // end-aligned, so multi-line values such as the backend row stay on the right.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(label), color = buboSecondaryTextColor())
        Text(value, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, modifier = Modifier.padding(start = 12.dp))
    }
}

@Composable
private fun ProfileChoices(choices: List<Pair<String, Int>>, selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The choices are drawn in list order, with one chip per pair; tapping passes the pair's
        // value string.
        choices.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(stringResource(label)) })
        }
    }
}

/** Avatars show the name's first letter. */
@Composable
private fun ProfileInitial(name: String, sizeDp: Int) {
    Box(
        modifier = Modifier.size(sizeDp.dp).clip(CircleShape).background(BuboBlue),
        contentAlignment = Alignment.Center,
    ) {
        // The font scales with the circle, so 64 dp gives 26.88 sp and 36 dp gives 15.12 sp. A
        // blank name gives an empty string, and the circle shows no letter.
        Text(name.take(1).uppercase(), color = Color.White, fontSize = (sizeDp * 0.42f).sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** A tinted notice; with a title, the text below it is the explanation. */
@Composable
private fun ProfileInfo(tone: ProfileInfoTone, text: String, title: String? = null, onDismiss: (() -> Unit)? = null) {
    // Each tone picks a panel background and an accent color.
    val (background, accent) = when (tone) {
        ProfileInfoTone.Neutral -> buboChipColor() to MaterialTheme.colorScheme.primary
        ProfileInfoTone.Success -> buboSuccessPanelColor() to BuboSuccess
        ProfileInfoTone.Danger -> buboDangerPanelColor() to BuboDanger
    }
    Surface(shape = RoundedCornerShape(16.dp), color = background, modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                title?.let { Text(it, color = accent, fontWeight = FontWeight.ExtraBold) }
                // Without a title the text itself takes the accent color in bold; with a title it
                // is secondary-colored body text.
                Text(text, color = if (title == null) accent else buboSecondaryTextColor(), fontWeight = if (title == null) FontWeight.Bold else null)
            }
            // The dismiss button appears only when a callback is given, so the blocked-list and
            // update notices can't be dismissed.
            onDismiss?.let { TextButton(onClick = it) { Text(stringResource(R.string.common_dismiss)) } }
        }
    }
}
