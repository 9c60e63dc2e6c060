/*
 * Supplies ready-made composable slot lambdas for the chat screens: button labels with a RowScope
 * receiver, plain titles, text-field hints, small badges, lazy-list empty panes and one preview.
 * Each one is a top-level val that callers pass as a slot argument. Each lambda only resolves a
 * string resource and draws Text with a fixed theme colour and weight, or with no colour at all,
 * so the host decides the colour. Nothing is shared or mutable, and the only requirement is that
 * each lambda runs inside composition, where stringResource and the theme values are available.
 * The preview at the end builds a BuboChatUiState by hand and feeds it into ConversationList.
 */
package rs.lorrero.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import rs.lorrero.app.R
import rs.lorrero.app.data.chat.BuboChatUiState
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.ui.theme.BuboBlue
import rs.lorrero.app.ui.theme.BuboCool
import rs.lorrero.app.ui.theme.BuboDanger
import rs.lorrero.app.ui.theme.BuboInk
import rs.lorrero.app.ui.theme.BuboMuted
import rs.lorrero.app.ui.theme.buboPrimaryTextColor

/**
 * Shared no-op slot. Holding it in a top-level val gives every caller the same instance, so
 * passing it does not count as a new lambda on each recomposition.
 */
internal val emptyContent: @Composable () -> Unit = {}

/**
 * RowScope receiver matches the content slot of Material3 buttons. stringResource resolves during
 * composition, so the label follows the current locale, not the one at class load.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_cancel),
        color = BuboMuted,
        fontWeight = FontWeight.Bold,
    )
}

internal val attachImageTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.chat_attach_image),
        color = BuboInk,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * The labels in this file differ only in string key, colour and weight, so choosing one label
 * fixes all three at once. This one is blue and ExtraBold.
 */
internal val homeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_home),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Reads chat_me, a different key from the chat_this_is_you key used by thisIsYouBadge, so each can
 * be translated on its own.
 */
internal val meLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_me),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Bold, not ExtraBold. Apart from the text, weight is the only visible difference from homeLabel.
 */
internal val backLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_back),
        color = BuboBlue,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Blue ExtraBold. It uses the chat_new key, which is separate from chat_start_chat in
 * startChatLabel.
 */
internal val newChatLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_new),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Uses common_refresh, not the profile_refresh_notification_status key that
 * notificationStatusLabel shows.
 */
internal val refreshLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_refresh),
        color = BuboBlue,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * No colour, weight or size is set, so the text takes the ambient text style and content colour of
 * the slot it is placed in, for example a text field's placeholder or label styling.
 */
internal val searchChatsField: @Composable () -> Unit = {
    Text(text = stringResource(R.string.chat_search_chats))
}

/**
 * This is one of three Clear variants. It is blue and ExtraBold, clearBoldLabel is blue and Bold,
 * and clearMutedLabel is muted and Bold.
 */
internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_clear),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Muted like cancelLabel and dismissLabel. closeWhiteLabel shows the same common_close string, but
 * in white.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_close),
        color = BuboMuted,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Unstyled like searchChatsField, so it follows the hosting field's label or placeholder style.
 */
internal val groupNameField: @Composable () -> Unit = {
    Text(text = stringResource(R.string.chat_group_name))
}

/**
 * Uses the same BuboInk and ExtraBold styling as the other dialog titles in this file.
 */
internal val membersTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.chat_members),
        color = BuboInk,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
 */
internal val noMembersPane: @Composable LazyItemScope.() -> Unit = {
    EmptyPane(stringResource(R.string.chat_no_members_loaded))
}

/**
 * Left unstyled, so its look changes with the field that hosts it.
 */
internal val searchPeopleField: @Composable () -> Unit = {
    Text(text = stringResource(R.string.chat_search_people))
}

/**
 * Reads a profile_ string key from the chat package. The R.string reference must resolve at build
 * time, so renaming that resource breaks this file.
 */
internal val notificationStatusLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.profile_refresh_notification_status),
        color = BuboBlue,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Unstyled hint text, so it takes colour and size from its slot.
 */
internal val filterMembersField: @Composable () -> Unit = {
    Text(text = stringResource(R.string.chat_filter_members))
}

/**
 * Styled like the other titles, in fixed BuboInk rather than the computed buboPrimaryTextColor()
 * that shoppingListDeleteTitle uses.
 */
internal val archiveChatTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.chat_archive_chat),
        color = BuboInk,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Has the same LazyItemScope shape as noMembersPane. The string is resolved first and then handed
 * to EmptyPane.
 */
internal val noMessagesPane: @Composable LazyItemScope.() -> Unit = {
    EmptyPane(stringResource(R.string.chat_no_messages))
}

/**
 * The danger colour sets this delete action apart from the neutral cancel beside it.
 */
internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_delete),
        color = BuboDanger,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Blue variant. The BuboMuted cancelLabel is not interchangeable with this one.
 */
internal val cancelBlueLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_cancel),
        color = BuboBlue,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Unlike the other titles, which use the fixed BuboInk, this colour comes from calling
 * buboPrimaryTextColor() during composition.
 */
internal val shoppingListDeleteTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.chat_shopping_list_delete),
        color = buboPrimaryTextColor(),
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Sets no colour, so it follows the placeholder styling of the field that hosts it.
 */
internal val shoppingItemPlaceholder: @Composable () -> Unit = {
    Text(text = stringResource(R.string.chat_shopping_item_placeholder))
}

/**
 * Fixed white, so readability depends on the fill of the button that hosts it.
 */
internal val addButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_add),
        color = Color.White,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * The mark is a text glyph, so its size follows fontSize, not an icon dimension. The Box centres
 * it inside whatever size the caller gives.
 */
internal val closeIconBox: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // Set at 16.sp, smaller than plusLabel's 20.sp. The fixed BuboDanger colour means it does
        // not dim with a disabled host, unlike the colourless plusLabel.
        Text(
            text = "\u00d7",
            color = BuboDanger,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

/**
 * Blue ExtraBold, the same styling as nextLabel and retryLabel.
 */
internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_save),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * An unstyled field hint, like shoppingItemPlaceholder.
 */
internal val shoppingListNameField: @Composable () -> Unit = {
    Text(text = stringResource(R.string.chat_shopping_list_name))
}

/**
 * Blue ExtraBold. Only the chat_info key sets it apart from the other blue labels.
 */
internal val infoLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_info),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Takes its style from the hosting text field, like the other field hints here.
 */
internal val searchMessagesField: @Composable () -> Unit = {
    Text(text = stringResource(R.string.chat_search_messages))
}

/**
 * Same string as clearLabel, but in Bold, so the two look slightly different side by side.
 */
internal val clearBoldLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_clear),
        color = BuboBlue,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Bold, while nextLabel is ExtraBold, so this pair differs in weight.
 */
internal val previousLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_previous),
        color = BuboBlue,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * ExtraBold, heavier than previousLabel.
 */
internal val nextLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_next),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Padding is set on the Text itself, so the badge's measured size includes it.
 */
internal val unreadMessagesBadge: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.chat_unread_messages),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        color = BuboBlue,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Has no maxLines, so a long translation wraps and grows the button, unlike replyLabel. It is
 * Bold, while showAllLabel is ExtraBold.
 */
internal val showOlderLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_show_older),
        color = BuboBlue,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Blue ExtraBold. Like showOlderLabel, it has no line limit.
 */
internal val showAllLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_show_all),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * maxLines = 1 with the default overflow clips a longer translation instead of wrapping it and
 * growing the chip.
 */
internal val replyLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.chat_reply),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        color = BuboBlue,
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1,
    )
}

/**
 * Muted Bold, the same look as cancelLabel and closeLabel, with only the string key differing.
 */
internal val dismissLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_dismiss),
        color = BuboMuted,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Blue ExtraBold, with no width limit, so long translations wrap.
 */
internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_retry),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Fixed white, for the same reason as addButtonLabel.
 */
internal val closeWhiteLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_close),
        color = Color.White,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Smaller and tighter than the other badges, and kept to one line like replyLabel.
 */
internal val thisIsYouBadge: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.chat_this_is_you),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = BuboBlue,
        fontSize = 11.sp,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1,
    )
}

/**
 * A BuboInk ExtraBold title, matching deleteMessageTitle.
 */
internal val editMessageTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.chat_edit_message),
        color = BuboInk,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * The title stays in BuboInk. The danger colour is left to deleteLabel, which marks the confirming
 * action.
 */
internal val deleteMessageTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.chat_delete_message),
        color = BuboInk,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Blue ExtraBold. It has no maxLines, so a long translation wraps.
 */
internal val replaceAttachmentLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_replace_attachment),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Uses the danger colour, like deleteLabel, but in Bold, not ExtraBold.
 */
internal val removeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_remove),
        color = BuboDanger,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Muted, unlike the blue clearLabel and clearBoldLabel, so these cannot be swapped without a visible
 * change.
 */
internal val clearMutedLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.common_clear),
        color = BuboMuted,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * No colour is given, so the glyph takes the content colour of the enclosing button and follows
 * its enabled and disabled states.
 */
internal val plusLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "+",
        fontSize = 20.sp,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Also leaves colour to the enclosing button, like plusLabel.
 */
internal val sendLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_send),
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Uses the chat_start_chat key, separate from the chat_new key in newChatLabel, with the same blue
 * ExtraBold styling.
 */
internal val startChatLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_start_chat),
        color = BuboBlue,
        fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * Sample conversation list on a BUBO surface, with no-op callbacks.
 */
internal val conversationListPreview: @Composable () -> Unit = {
    val state = BuboChatUiState(
        conversations = listOf(
            BuboConversation(
                id = 1,
                name = "Alex",
                preview = "See you there.",
                time = "just now",
                unreadCount = 2,
            ),
            BuboConversation(
                id = 2,
                name = "BUBO team",
                isGroup = true,
                preview = "Welcome to the native shell.",
                time = "1 h ago",
            ),
        ),
    )
    Surface(color = BuboCool) {
        // Arguments are positional, so their order must match ConversationList's parameter list; a
        // reordering there can still compile here when neighbouring lambdas share a shape. The
        // two-argument callback invokes onDone at once, so anything waiting on it in the preview
        // carries on without work being done.
        ConversationList(
            state,
            {},
            {},
            false,
            {},
            {},
            {},
            {},
            {},
            { _, onDone -> onDone() },
            {},
            { _, _ -> },
            {},
        )
    }
}
