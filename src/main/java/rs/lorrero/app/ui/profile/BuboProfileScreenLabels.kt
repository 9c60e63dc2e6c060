/*
 * Holds the profile screen's reusable text slots as composable lambdas, each created once and
 * stored in an object so callers pass the same instances into button and dialog slots. Most take a
 * RowScope receiver so they fit button-content slots. Text resolves through stringResource at
 * composition time, so it follows the active locale. The final lambda renders the whole profile
 * screen with sample signed-in data and callbacks that do nothing.
 */
package rs.lorrero.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import rs.lorrero.app.R
import rs.lorrero.app.data.appearance.BUBO_APPEARANCE_SYSTEM
import rs.lorrero.app.data.auth.BuboAuthUiState
import rs.lorrero.app.data.chat.BuboChatUiState
import rs.lorrero.app.data.localization.BUBO_LANGUAGE_SYSTEM
import rs.lorrero.app.data.network.BuboBackendEnvironment
import rs.lorrero.app.data.network.BuboUser
import rs.lorrero.app.data.notifications.BuboChatNotificationGateway
import rs.lorrero.app.data.update.BuboApkUpdateController
import rs.lorrero.app.ui.theme.BuboBlue
import rs.lorrero.app.ui.theme.BuboDanger

@androidx.compose.runtime.Immutable
internal object BuboProfileScreenLabels {
  /**
   * Bold rather than ExtraBold, so this label is one weight lighter than the logout and photos
   * labels.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_cancel),
        color = BuboBlue,
        fontWeight = FontWeight.Bold,
    )
  }

  /**
   * BuboDanger plus ExtraBold is the only red styling in this object, setting logout apart from
   * the blue labels.
   */
  internal val logoutLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.profile_logout),
        color = BuboDanger,
        fontWeight = FontWeight.ExtraBold,
    )
  }

  /**
   * It has no RowScope receiver, so it fits slots that expect a plain composable, such as a dialog
   * title.
   */
  internal val changePhotoTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.profile_change_photo))
  }

  internal val browseFilesLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.profile_browse_files),
        color = BuboBlue,
        fontWeight = FontWeight.Bold,
    )
  }

  /**
   * ExtraBold, where the browse-files label above is only Bold.
   */
  internal val photosLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.profile_photos),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
  }

  /**
   * Unlike the other labels, this text is a fixed literal, so it does not change with the selected
   * language.
   */
  internal val homeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Home",
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
  }

  /**
   * No color is set, so the text inherits the surrounding content color. One line with an ellipsis
   * truncates long translations instead of wrapping.
   */
  internal val allowInstallsLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.profile_update_allow_installs),
        fontWeight = FontWeight.ExtraBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
  }

  /**
   * Shares the blue Bold styling of the cancel and browse-files labels.
   */
  internal val refreshNotificationStatusLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.profile_refresh_notification_status),
        color = BuboBlue,
        fontWeight = FontWeight.Bold,
    )
  }

  // Preview content: the profile screen with sample user data and no-op callbacks.
  internal val profileScreenPreview: @Composable () -> Unit = {
    BuboProfileScreen(
        state = BuboAuthUiState.Authenticated(user = BuboUser(
            id = 1, username = "Vesna", avatarUrl = "/avatars/user_1.jpg?t=123",
            profileUrl = "/users/Vesna",
            email = "vesna@mail.example", hasEmail = true, isEmailVerified = true,
        ), profileErrorMessage = "Profile refreshed."),
        chatState = BuboChatUiState(), backendEnvironment = BuboBackendEnvironment.Live,
        notificationGateway = BuboChatNotificationGateway(LocalContext.current),
        selectedLanguageTag = BUBO_LANGUAGE_SYSTEM, onApplyLanguage = {},
        selectedAppearanceMode = BUBO_APPEARANCE_SYSTEM, onSelectAppearance = {},
        onOpenHome = {}, onRefresh = {}, onLogout = {},
        onSaveUsername = {}, onSaveEmail = {}, onResendVerificationEmail = {}, onUploadAvatar = {},
        onLoadBlockedUsers = {}, onUnblockUser = {}, onClearFeedback = {},
        updateController = BuboApkUpdateController(LocalContext.current),
    )
  }
}
