package rs.lorrero.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.home.BuboHomeSummary
import rs.lorrero.app.data.network.BuboUser
import rs.lorrero.app.data.notifications.BuboChatNotificationGateway
import rs.lorrero.app.data.notifications.BuboChatNotificationStore

@Composable
fun BuboChatScreen(
    user: BuboUser,
    chatController: BuboChatController,
    notificationGateway: BuboChatNotificationGateway,
    notificationStore: BuboChatNotificationStore,
    isAppInForeground: Boolean,
    homeSummary: BuboHomeSummary,
    requestedConversationId: Int?,
    onRequestedConversationHandled: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    Text("Chats")
}
