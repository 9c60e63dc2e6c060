package rs.lorrero.app.ui.profile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import rs.lorrero.app.data.auth.BuboAuthUiState
import rs.lorrero.app.data.auth.BuboPendingAvatar
import rs.lorrero.app.data.chat.BuboChatUiState
import rs.lorrero.app.data.network.BuboBackendEnvironment
import rs.lorrero.app.data.network.BuboBlockedPrivateChatUser
import rs.lorrero.app.data.notifications.BuboChatNotificationGateway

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
) {
    Text(state.user.username)
}
