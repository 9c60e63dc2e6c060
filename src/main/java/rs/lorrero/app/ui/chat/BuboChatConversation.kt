package rs.lorrero.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import rs.lorrero.app.R
import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.chat.BuboChatUiState
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboUser
import rs.lorrero.app.ui.theme.buboPanelColor
import rs.lorrero.app.ui.theme.buboScreenColor
import rs.lorrero.app.ui.theme.buboSecondaryTextColor

/** The open conversation. */
@Composable
internal fun ConversationPane(
    state: BuboChatUiState,
    user: BuboUser,
    chatController: BuboChatController,
    conversation: BuboConversation,
    onShowInfo: () -> Unit,
) {
    val name = conversation.name.ifBlank { stringResource(if (conversation.isGroup) R.string.chat_group_chat else R.string.chat_chat) }
    Column(Modifier.fillMaxSize().background(buboScreenColor())) {
        Row(
            modifier = Modifier.fillMaxWidth().background(buboPanelColor()).padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = chatController::clearSelectedConversation, content = backLabel)
            Avatar(name, 36.dp)
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(name, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    text = stringResource(if (conversation.isGroup) R.string.chat_group else R.string.chat_private_chat),
                    color = buboSecondaryTextColor(),
                    fontSize = 12.sp,
                )
            }
            TextButton(onClick = onShowInfo, content = infoLabel)
        }
    }
}
