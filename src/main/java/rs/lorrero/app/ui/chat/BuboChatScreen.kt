/*
 * Renders the Chats tab in Jetpack Compose. BuboChatScreen collects BuboChatController's state and
 * shows either the conversation list or the selected conversation's pane, with dialogs layered on
 * top. Some dialogs are driven by local boolean flags, and the profile dialog by the controller's
 * selectedUserProfile. User actions go down as callbacks that launch controller calls in a
 * composition-bound coroutine scope, and results come back only through the next state emission.
 * Both people searches wait 250 ms after typing stops, then trust results only when
 * state.searchQuery matches the trimmed query. ChatDialog, ActionRow, SearchField, Notice, Avatar
 * and highlighted give every list row and dialog the same look.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package rs.lorrero.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.FilterChip
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import rs.lorrero.app.R
import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.chat.BuboChatUiState
import rs.lorrero.app.data.chat.BuboConversationListFilter
import rs.lorrero.app.data.chat.buboConversationFilterCounts
import rs.lorrero.app.data.chat.buboConversationMemberRoleLabel
import rs.lorrero.app.data.chat.filterBuboConversationMembers
import rs.lorrero.app.data.chat.filterBuboConversations
import rs.lorrero.app.data.chat.sortBuboConversationMembers
import rs.lorrero.app.data.home.BuboHomeSummary
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboSearchUser
import rs.lorrero.app.data.network.BuboUser
import rs.lorrero.app.data.notifications.BuboChatNotificationGateway
import rs.lorrero.app.data.notifications.BuboChatNotificationStore
import rs.lorrero.app.ui.components.buboOutlinedTextFieldColors
import rs.lorrero.app.ui.theme.BuboBlue
import rs.lorrero.app.ui.theme.BuboDanger
import rs.lorrero.app.ui.theme.BuboSuccess
import rs.lorrero.app.ui.theme.buboChipColor
import rs.lorrero.app.ui.theme.buboDangerPanelColor
import rs.lorrero.app.ui.theme.buboElevatedPanelColor
import rs.lorrero.app.ui.theme.buboPanelColor
import rs.lorrero.app.ui.theme.buboPrimaryTextColor
import rs.lorrero.app.ui.theme.buboScreenColor
import rs.lorrero.app.ui.theme.buboSecondaryTextColor
import rs.lorrero.app.ui.theme.buboSuccessPanelColor

/**
 * Group names are cut to this length as they are typed, and the counter under the field shows it
 * as the limit. Pasting a 70-character name keeps only its first 60 characters.
 */
private const val GROUP_NAME_MAX_CHARS = 60

/**
 * The Chats tab: the conversation list, or the open conversation once one is selected, with the
 * new-chat, conversation-info and profile dialogs over them. A requested conversation id (from an
 * intent or a notification) opens that chat once.
 */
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
    // This is the snapshot from the last composition. Code that must see the result of a suspend
    // call it just made reads chatController.state.value instead, as the requested-id effect and
    // the hide callback do.
    val state by chatController.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Only the archived toggle is saveable, so it survives configuration changes. The dialog flags
    // use plain remember, so those dialogs start closed again after recreation.
    val showArchived = rememberSaveable { mutableStateOf(false) }
    val showNewChatDialog = remember { mutableStateOf(false) }
    val showConversationInfo = remember { mutableStateOf(false) }
    // The MutableState for the archived view is handed over whole, so the helper may read or
    // change it. The launch is tied to this composition's scope and is cancelled if the screen
    // leaves composition.
    val select: (BuboConversation) -> Unit = { conversation ->
        scope.launch { markReadAndSelectConversation(notificationGateway, conversation, notificationStore, chatController, showArchived) }
    }
    // The list is loaded when the tab shows and again each time the app comes back to the front.
    LaunchedEffect(isAppInForeground) { if (isAppInForeground) loadConversations(chatController) }
    // Keyed on the id, so this effect runs once per distinct requested id. A null id returns at
    // once and never calls onRequestedConversationHandled.
    LaunchedEffect(requestedConversationId) {
        val id = requestedConversationId ?: return@LaunchedEffect
        // The list is reloaded only when the cached list lacks the id. After the suspend load,
        // state.value is read again so the lookup below sees the fresh list.
        if (chatController.state.value.allConversations.none { it.id == id }) chatController.loadConversations()
        // If the id is still unknown after a reload, a conversation built from the id alone is
        // selected rather than dropping the request.
        val conversation = chatController.state.value.allConversations.firstOrNull { it.id == id } ?: BuboConversation(id = id)
        markReadAndSelectConversation(notificationGateway, conversation, notificationStore, chatController, showArchived)
        // This is reached after the selection step whether or not the conversation was found, so
        // the request is always reported as handled.
        onRequestedConversationHandled()
    }

    val selected = state.selectedConversation
    if (selected == null) {
        // Arguments are positional, in ConversationList's parameter order. The trailing lambda
        // fills its header slot.
        ConversationList(
            state,
            select,
            { showNewChatDialog.value = true },
            showArchived.value,
            { showArchived.value = it },
            { scope.launch { loadConversations(chatController) } },
            onOpenProfile,
            { if (it.id in state.pinnedConversationIds) chatController.unpinConversation(it.id) else chatController.pinConversation(it.id) },
            chatController::archiveConversation,
            { conversation, onDone ->
                scope.launch {
                    // hideConversation is awaited before the check below, so its outcome is
                    // already in the controller state.
                    chatController.hideConversation(conversation)
                    // onDone closes the action sheet only when the hide left no action error. On
                    // failure the sheet stays open and shows the error from
                    // conversationActionError.
                    if (chatController.state.value.conversationActionError == null) onDone()
                }
            },
            chatController::restoreConversation,
            { conversation, shouldBlock -> scope.launch { setPrivateChatBlocked(chatController, conversation, shouldBlock) } },
            chatController::clearConversationActionError,
        ) {
            // Tapping the latest conversation in the header goes through the same select path as
            // tapping a list row.
            ChatListHeader(homeSummary, notificationGateway, select)
        }
    } else {
        // The handler exists only while a conversation is selected, so back returns to the list.
        // On the list itself, back falls through to the default handling.
        BackHandler { chatController.clearSelectedConversation() }
        ConversationPane(state, user, chatController, selected, onShowInfo = { showConversationInfo.value = true })
    }
    // Each dialog is composed only while its flag is set, so its remembered inputs are lost when
    // it closes.
    if (showNewChatDialog.value) NewChatDialog(state, chatController, showNewChatDialog)
    // The info dialog also needs a selected conversation. If the selection is cleared, the dialog
    // disappears even if its flag is still true.
    if (showConversationInfo.value && selected != null) {
        ConversationInfoDialog(state, user, chatController, selected, showConversationInfo)
    }
    // This dialog is driven by controller state rather than a local flag, so it can appear on top
    // of the conversation info dialog.
    if (state.selectedUserProfile != null) UserProfileDialog(state, chatController, showConversationInfo)
}

/** The home summary over the list, and a notice while notifications are not allowed. */
@Composable
private fun ChatListHeader(
    summary: BuboHomeSummary,
    notificationGateway: BuboChatNotificationGateway,
    onSelectConversation: (BuboConversation) -> Unit,
) {
    // The permission is read once on first composition. After that it is re-read only when the
    // user taps the button, not when the app returns from settings.
    var notificationsAllowed by remember { mutableStateOf(notificationGateway.hasNotificationPermission()) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Surface(color = buboPanelColor(), shape = RoundedCornerShape(18.dp), modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (summary.unreadMessageCount > 0) {
                        // A positive unread count shows the count. Zero or less shows the
                        // all-caught-up text.
                        stringResource(R.string.chat_unread_message_count, summary.unreadMessageCount)
                    } else {
                        stringResource(R.string.chat_all_caught_up)
                    },
                    modifier = Modifier.weight(1f),
                    color = BuboBlue,
                    fontWeight = FontWeight.ExtraBold,
                )
                // Only the first recent conversation is offered. With no recent conversations,
                // nothing is drawn on the right of the row.
                summary.recentConversations.firstOrNull()?.let { latest ->
                    Text(
                        text = "${stringResource(R.string.chat_latest)} · ${latest.time}",
                        modifier = Modifier.clickable { onSelectConversation(latest) },
                        color = buboSecondaryTextColor(),
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // The notice and its re-check button remain until a tap finds the permission granted.
        if (!notificationsAllowed) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.profile_notifications_not_allowed), Modifier.weight(1f), color = buboSecondaryTextColor())
                TextButton(onClick = { notificationsAllowed = notificationGateway.hasNotificationPermission() }, content = notificationStatusLabel)
            }
        }
    }
}

/**
 * The conversations (or the archived ones) with search, filter chips and the long-press action
 * sheet. [header] goes between the title row and the search field.
 */
@Composable
internal fun ConversationList(
    state: BuboChatUiState,
    onSelectConversation: (BuboConversation) -> Unit,
    onNewChat: () -> Unit,
    showArchived: Boolean,
    onShowArchived: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onOpenProfile: () -> Unit,
    onTogglePin: (BuboConversation) -> Unit,
    onArchive: (BuboConversation) -> Unit,
    onHide: (BuboConversation, onDone: () -> Unit) -> Unit,
    onRestore: (BuboConversation) -> Unit,
    onSetBlocked: (BuboConversation, Boolean) -> Unit,
    onConversationActionOpened: () -> Unit,
    header: @Composable () -> Unit = emptyContent,
) {
    // The search text and the chosen filter survive recreation. The action-sheet target and the
    // archive target are plain remember, so those dialogs close on recreation.
    val conversationSearchQuery = rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(BuboConversationListFilter.All) }
    val actionConversation = remember { mutableStateOf<BuboConversation?>(null) }
    var archiveTarget by remember { mutableStateOf<BuboConversation?>(null) }
    val query = conversationSearchQuery.value
    // The same source feeds both the visible items and the chip counts, so each chip's number
    // matches what that filter would show for the current query.
    val source = if (showArchived) state.archivedConversations else state.conversations
    val items = filterBuboConversations(source, query, filter, state.pinnedConversationIds, state.messageDrafts)
    val counts = buboConversationFilterCounts(source, query, state.pinnedConversationIds, state.messageDrafts)
    val place = stringResource(if (showArchived) R.string.chat_archived_chats_place else R.string.chat_chats_place)
    val filterLabel = conversationFilterLabel(filter)
    // The first matching case wins: loading with nothing cached, then query plus filter, then
    // query only, then filter only, then the plain empty text. With query " ann " and a non-All
    // filter, the second case applies with the trimmed "ann". This text is shown only when items
    // is empty.
    val emptyText = when {
        state.isLoadingConversations && source.isEmpty() -> stringResource(R.string.chat_loading_conversations)
        query.isNotBlank() && filter != BuboConversationListFilter.All -> stringResource(R.string.chat_no_place_match_filter, place, query.trim(), filterLabel)
        query.isNotBlank() -> stringResource(R.string.chat_no_place_match, place, query.trim())
        filter != BuboConversationListFilter.All -> stringResource(R.string.chat_no_filter_place, filterLabel, place)
        else -> stringResource(if (showArchived) R.string.chat_no_archived else R.string.chat_no_conversations_yet)
    }

    // The fixed items use string keys such as "title" and "search". Conversation rows use Int ids,
    // so their keys can never equal the fixed ones.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(buboScreenColor()),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "title") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(if (showArchived) R.string.chat_archived else R.string.chat_title),
                    modifier = Modifier.weight(1f),
                    fontSize = 26.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // The archived view offers only a way home. The main view offers profile and new
                // chat. Refresh is shown in both views.
                if (showArchived) {
                    TextButton(onClick = { onShowArchived(false) }, content = homeLabel)
                } else {
                    TextButton(onClick = onOpenProfile, content = meLabel)
                    TextButton(onClick = onNewChat, content = newChatLabel)
                }
                TextButton(onClick = onRefresh, content = refreshLabel)
            }
        }
        item(key = "header") { header() }
        item(key = "search") { ConversationSearchAndFilters(conversationSearchQuery, counts, filter) { filter = it } }
        item(key = "notices") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A failed initial load, a failed refresh, and an action success notice can all be
                // shown at once, stacked in this order.
                state.conversationError?.let { Notice(stringResource(R.string.chat_load_conversations_failed) + " " + it) }
                state.conversationRefreshError?.let { error ->
                    Notice(stringResource(if (showArchived) R.string.chat_archived_refresh_failed else R.string.chat_showing_saved_chats) + " · " + error)
                }
                state.conversationActionNotice?.let { Notice(it, isError = false) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count is of the filtered items, not the whole source. Searching "ann"
                    // with three matches shows three, whatever the total.
                    Text(
                        text = if (items.size == 1) stringResource(R.string.chat_one_chat) else stringResource(R.string.chat_many_chats, items.size),
                        modifier = Modifier.weight(1f),
                        color = buboSecondaryTextColor(),
                    )
                    if (!showArchived) {
                        TextButton(onClick = { onShowArchived(true) }) {
                            // The archived count is the full archived list, unaffected by the
                            // current query or filter.
                            Text("${stringResource(R.string.chat_archived)} (${state.archivedConversations.size})", color = BuboBlue)
                        }
                    }
                }
            }
        }
        // The empty pane is added alongside the rows loop. That loop then adds no rows because
        // items is empty.
        if (items.isEmpty()) item(key = "empty") { EmptyPane(emptyText) }
        items(
            count = items.size,
            key = ConversationListItemsKey({ it.id }, items),
            contentType = ConversationListItemsContentType(ConversationListNoContentType, items),
        ) { index ->
            ConversationListItem(items, index, state, showArchived, onSelectConversation, onConversationActionOpened, conversationSearchQuery, actionConversation)
        }
    }

    // The sheet shows the current copy of the picked conversation from source, so flags like
    // viewerHasBlockedUser update while it is open. If the conversation is gone from source, the
    // copy captured on long press is used.
    actionConversation.value?.let { picked ->
        val conversation = source.firstOrNull { it.id == picked.id } ?: picked
        val close = { actionConversation.value = null }
        val isPinned = conversation.id in state.pinnedConversationIds
        ChatDialog(title = { DialogTitle(conversation.name) }, onDismiss = close, dismissLabel = cancelLabel) {
            ActionRow(stringResource(R.string.chat_open_chat), stringResource(R.string.chat_open_chat_subtitle)) {
                // The sheet is closed before selecting, so it is no longer composed once the
                // conversation pane replaces the list.
                close()
                onSelectConversation(conversation)
            }
            ActionRow(
                stringResource(if (isPinned) R.string.chat_unpin else R.string.chat_pin),
                stringResource(if (isPinned) R.string.chat_unpin_subtitle else R.string.chat_pin_subtitle),
            ) {
                // The pin toggle is decided in BuboChatScreen from pinnedConversationIds, so this
                // row only reports which conversation was chosen.
                onTogglePin(conversation)
                close()
            }
            if (showArchived) {
                ActionRow(stringResource(R.string.chat_restore), stringResource(R.string.chat_restore_subtitle)) {
                    onRestore(conversation)
                    close()
                }
            } else {
                // Archiving is not done here. The sheet closes and archiveTarget opens a separate
                // confirmation dialog.
                ActionRow(stringResource(R.string.chat_archive), stringResource(R.string.chat_archive_body)) {
                    archiveTarget = conversation
                    close()
                }
            }
            // Unlike the other actions, close is passed as onDone, so the sheet closes only when
            // the caller decides the hide succeeded.
            ActionRow(stringResource(R.string.chat_hide_conversation), null, BuboDanger) { onHide(conversation, close) }
            // Blocking is offered only for direct chats. The callback receives the opposite of the
            // current flag, so one row both blocks and unblocks.
            if (!conversation.isGroup) {
                BlockActionRow(conversation.viewerHasBlockedUser) { onSetBlocked(conversation, !conversation.viewerHasBlockedUser) }
            }
            // A failed action's error stays inside the sheet until the caller clears it.
            // BuboChatScreen clears it through onConversationActionOpened.
            state.conversationActionError?.let { Notice(it) }
        }
    }
    // Confirming archives the conversation and clears the target. Dismissing clears the target
    // without archiving.
    archiveTarget?.let { conversation ->
        ChatDialog(
            title = archiveChatTitle,
            onDismiss = { archiveTarget = null },
            dismissLabel = cancelLabel,
            confirmLabel = { Text(stringResource(R.string.chat_archive), color = BuboBlue, fontWeight = FontWeight.ExtraBold) },
            onConfirm = {
                onArchive(conversation)
                archiveTarget = null
            },
        ) {
            Text(stringResource(R.string.chat_archive_body))
        }
    }
}

@Composable
private fun ConversationSearchAndFilters(
    conversationSearchQuery: MutableState<String>,
    filterCounts: Map<BuboConversationListFilter, Int>,
    selectedFilter: BuboConversationListFilter,
    onFilterSelected: (BuboConversationListFilter) -> Unit,
) {
    // The enum's declaration order is the order of the chips.
    val filters = BuboConversationListFilter.entries
    val chip = ConversationFilterItemContent(filters, filterCounts, selectedFilter, onFilterSelected)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SearchField(conversationSearchQuery.value, { conversationSearchQuery.value = it }, searchChatsField, clearLabel)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = filters.size,
                key = ConversationSearchAndFiltersItemsKey({ it.toString() }, filters),
                contentType = ConversationSearchAndFiltersItemsContentType(ConversationSearchAndFiltersNoContentType, filters),
            ) { chip(this, it) }
        }
    }
}

/**
 * Every filter maps to a label, so adding a filter value makes this when fail to compile until it
 * is handled.
 */
@Composable
internal fun conversationFilterLabel(filter: BuboConversationListFilter): String = stringResource(
    when (filter) {
        BuboConversationListFilter.All -> R.string.chat_all
        BuboConversationListFilter.Unread -> R.string.chat_unread
        BuboConversationListFilter.Pinned -> R.string.chat_pinned
        BuboConversationListFilter.Groups -> R.string.chat_groups
        BuboConversationListFilter.Direct -> R.string.chat_direct
    }
)

@Composable
internal fun ConversationFilterChip(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    // The label and the count are combined through a single format string, as in "Unread (3)".
    FilterChip(selected = selected, onClick = onClick, label = { Text(stringResource(R.string.chat_count, label, count)) })
}

/** One conversation: name, time, draft or last message, unread count and its pin/archive/group tags. */
@Composable
internal fun ConversationRow(
    conversation: BuboConversation,
    isPinned: Boolean,
    showArchived: Boolean,
    draft: String,
    query: String,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    // A blank name falls back to a generic group or chat label, and the avatar initial is taken
    // from that fallback.
    val name = conversation.name.ifBlank { stringResource(if (conversation.isGroup) R.string.chat_group_chat else R.string.chat_chat) }
    Surface(
        color = buboPanelColor(),
        shape = RoundedCornerShape(18.dp),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).combinedClickable(onClick = onClick, onLongClick = onLongPress),
    ) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(name)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The search text is highlighted in the name, and again in the preview below
                    // unless a draft replaces the preview.
                    Text(highlighted(name, query), Modifier.weight(1f), fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(conversation.time, color = buboSecondaryTextColor(), fontSize = 12.sp)
                }
                // A non-blank draft replaces the last-message preview. The draft is drawn in blue
                // and is not highlighted.
                Text(
                    text = if (draft.isNotBlank()) AnnotatedString(stringResource(R.string.chat_draft_preview, draft)) else highlighted(conversation.preview, query),
                    color = if (draft.isNotBlank()) BuboBlue else buboSecondaryTextColor(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the tags that apply are kept, in the order pinned, archived, group. A
                // pinned group seen in the archive reads "Pinned · Archived · Group".
                val tags = listOfNotNull(
                    R.string.chat_pinned.takeIf { isPinned },
                    R.string.chat_archived.takeIf { showArchived },
                    R.string.chat_group.takeIf { conversation.isGroup },
                )
                if (tags.isNotEmpty()) {
                    Text(tags.map { stringResource(it) }.joinToString(" · "), color = BuboBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The badge appears only for a positive unread count.
            if (conversation.unreadCount > 0) Badge { Text(conversation.unreadCount.toString()) }
        }
    }
}

/** Rows of the new-chat dialog's list: one status line, then the people found. */
internal sealed interface NewChatListItem {
    /**
     * Each LazyColumn key in the new-chat list comes from here: a single constant for the status
     * row and the user id for each person.
     */
    val key: Any

    data class Status(val text: String) : NewChatListItem {
        override val key: Any get() = "status"
    }

    data class Person(val user: BuboSearchUser) : NewChatListItem {
        override val key: Any get() = user.id
    }
}

/** A direct chat (search, then open) or a group (name, at least two people, create). */
@Composable
private fun NewChatDialog(state: BuboChatUiState, chatController: BuboChatController, showNewChatDialog: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    // These values use plain remember and the dialog leaves composition when closed, so each
    // opening starts in direct mode with empty fields.
    val mode = remember { mutableStateOf(NewChatMode.Direct) }
    val selectedGroupUsers = remember { mutableStateOf(emptyList<BuboSearchUser>()) }
    var query by remember { mutableStateOf("") }
    var groupName by remember { mutableStateOf("") }
    // Each new query restarts this effect and cancels the pending delay, so a search runs only
    // after 250 ms without typing. A blank query starts no search, and the old results are hidden
    // by the check below.
    LaunchedEffect(query) {
        if (query.isNotBlank()) {
            delay(250)
            searchUsers(chatController, query.trim())
        }
    }
    val isGroup = mode.value == NewChatMode.Group
    // Results count only when they belong to the current trimmed query and no search is running.
    // After results for "a", typing "an" shows the searching status until the search for "an"
    // finishes.
    val results = state.userSearchResults.takeIf { query.isNotBlank() && state.searchQuery == query.trim() && !state.isSearchingUsers }
    // The first match wins: blank query shows a hint, no usable results means searching, then none
    // found, exactly one, or many.
    val status = when {
        query.isBlank() -> stringResource(if (isGroup) R.string.chat_search_group_hint else R.string.chat_search_direct_hint)
        results == null -> stringResource(R.string.chat_searching_people)
        results.isEmpty() -> stringResource(R.string.chat_no_users_found)
        results.size == 1 -> stringResource(R.string.chat_one_result)
        else -> stringResource(R.string.chat_many_results, results.size)
    }
    // The status row is always the first item, with people following only when results are usable.
    val items = listOf(NewChatListItem.Status(status)) + results.orEmpty().map { NewChatListItem.Person(it) }
    // This path opens a direct chat with a tapped person's username, bypassing the typed query.
    val openUser: (String) -> Unit = { username -> scope.launch { openPrivateChatAndCloseDialog(chatController, username, showNewChatDialog) } }
    ChatDialog(
        title = { DialogTitle(stringResource(if (isGroup) R.string.chat_new_group else R.string.chat_new_chat)) },
        onDismiss = { showNewChatDialog.value = false },
        dismissLabel = if (isGroup) cancelLabel else closeLabel,
        confirmLabel = if (isGroup) {
            { Text(stringResource(R.string.chat_create), color = BuboBlue, fontWeight = FontWeight.ExtraBold) }
        } else {
            startChatLabel
        },
        confirmEnabled = if (isGroup) {
            // A group needs a non-blank name, at least two people, and no creation in progress. A
            // name of "Team" with one person keeps the button disabled.
            groupName.isNotBlank() && selectedGroupUsers.value.size >= 2 && !state.isCreatingGroup
        } else {
            // In direct mode the typed text itself is used as the username, so a chat can be
            // opened without picking a search result.
            query.isNotBlank() && !state.isOpeningPrivateChat
        },
        onConfirm = {
            scope.launch {
                // isGroup is read from this composition, so the branch matches the mode the button
                // was drawn in.
                if (isGroup) {
                    createGroupAndCloseDialog(chatController, groupName.trim(), selectedGroupUsers.value, showNewChatDialog)
                } else {
                    openPrivateChatAndCloseDialog(chatController, query.trim(), showNewChatDialog)
                }
            }
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching mode keeps the query, group name and selected people.
            NewChatMode.entries.forEach { option ->
                FilterChip(
                    selected = mode.value == option,
                    onClick = { mode.value = option },
                    label = { Text(stringResource(if (option == NewChatMode.Group) R.string.chat_group else R.string.chat_chat)) },
                )
            }
        }
        Text(stringResource(if (isGroup) R.string.chat_new_group_subtitle else R.string.chat_new_chat_subtitle), color = buboSecondaryTextColor())
        if (isGroup) {
            OutlinedTextField(
                value = groupName,
                onValueChange = { groupName = it.take(GROUP_NAME_MAX_CHARS) },
                modifier = Modifier.fillMaxWidth(),
                label = groupNameField,
                supportingText = { Text(stringResource(R.string.chat_group_name_count, groupName.length, GROUP_NAME_MAX_CHARS)) },
                singleLine = true,
                colors = buboOutlinedTextFieldColors(),
            )
            // Below two people the hint asks for more, matching the confirm rule above.
            val count = selectedGroupUsers.value.size
            Text(
                text = if (count < 2) stringResource(R.string.chat_select_two_people) else stringResource(R.string.chat_people_selected, count),
                color = buboSecondaryTextColor(),
            )
            SelectedPeople(selectedGroupUsers)
        }
        SearchField(query, { query = it }, searchPeopleField, clearMutedLabel)
        // The results list is capped at 280 dp so the dialog keeps a bounded height with many
        // results.
        LazyColumn(Modifier.heightIn(max = 280.dp)) {
            items(
                count = items.size,
                key = NewChatItemKey({ it.key }, items),
                contentType = NewChatItemContentType(NoContentType, items),
            ) { index ->
                when (val item = items[index]) {
                    is NewChatListItem.Status -> Text(item.text, Modifier.padding(vertical = 6.dp), color = buboSecondaryTextColor())
                    is NewChatListItem.Person -> SearchUserRow(
                        user = item.user,
                        isEnabled = !state.isOpeningPrivateChat && !state.isCreatingGroup,
                        statusLabel = stringResource(if (isGroup) R.string.common_add else R.string.chat_open_chat),
                        isSelected = selectedGroupUsers.value.any { it.id == item.user.id },
                        onAction = NewChatUserClick(item.user, openUser, mode, selectedGroupUsers),
                    )
                }
            }
        }
        (state.userSearchError ?: state.openChatError ?: state.groupChatError)?.let { Notice(it) }
    }
}

/** People picked for a group or to be added, each removed again by a tap. */
@Composable
private fun SelectedPeople(selectedUsers: MutableState<List<BuboSearchUser>>) {
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip removes its user from the shared selection when tapped, so the owning dialog
        // sees the change at once.
        selectedUsers.value.forEach { user ->
            InputChip(
                selected = true,
                onClick = { selectedUsers.value = selectedUsers.value - user },
                label = { Text(user.username) },
                trailingIcon = closeIconBox,
            )
        }
    }
}

@Composable
internal fun SearchUserRow(user: BuboSearchUser, isEnabled: Boolean, statusLabel: String, isSelected: Boolean, onAction: () -> Unit) {
    // The highlight comes before clickable and the padding after it, so the selected tint and the
    // touch area both cover the padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (isSelected) buboChipColor() else Color.Transparent)
            .clickable(enabled = isEnabled, onClick = onAction)
            .padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.username, 34.dp)
        Text(user.username, Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A disabled row greys its action label to match its disabled click.
        Text(statusLabel, color = if (isEnabled) BuboBlue else buboSecondaryTextColor(), fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** Who is in the conversation (a tap opens their profile), blocking for a direct chat, and adding people to a group. */
@Composable
private fun ConversationInfoDialog(
    state: BuboChatUiState,
    user: BuboUser,
    chatController: BuboChatController,
    conversation: BuboConversation,
    showConversationInfo: MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    // adding switches the dialog between the member list and the add-people view. Dismissing while
    // adding goes back to the members instead of closing.
    var adding by remember { mutableStateOf(false) }
    var memberFilter by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    val selectedUsers = remember { mutableStateOf(emptyList<BuboSearchUser>()) }
    // Members are loaded each time the dialog opens for a different conversation id.
    LaunchedEffect(conversation.id) { chatController.loadMembersOf(conversation) }
    // The same 250 ms wait as the new-chat search, but the search is called on the controller
    // directly.
    LaunchedEffect(query) {
        if (query.isNotBlank()) {
            delay(250)
            chatController.runUserSearch(query.trim())
        }
    }
    // The sorting receives the viewer's username and the creator's, which are also used for the
    // role labels below.
    val members = sortBuboConversationMembers(state.conversationMembers, user.username, conversation.creatorUsername)
    ChatDialog(
        title = if (adding) ({ DialogTitle(stringResource(R.string.chat_add_people)) }) else membersTitle,
        onDismiss = { if (adding) adding = false else showConversationInfo.value = false },
        dismissLabel = if (adding) backLabel else closeLabel,
        confirmLabel = when {
            adding -> ({ Text(stringResource(R.string.chat_add_selected), color = BuboBlue, fontWeight = FontWeight.ExtraBold) })
            conversation.isGroup -> ({ Text(stringResource(R.string.chat_add_people), color = BuboBlue, fontWeight = FontWeight.ExtraBold) })
            else -> null
        },
        confirmEnabled = !adding || (selectedUsers.value.isNotEmpty() && !state.isAddingMembers),
        onConfirm = {
            if (!adding) {
                adding = true
            } else {
                scope.launch {
                    // The callback resets the add view: it leaves adding mode, drops the selection
                    // and empties the query.
                    addMembersAndFinish(chatController, conversation, selectedUsers.value) {
                        adding = false
                        selectedUsers.value = emptyList()
                        query = ""
                    }
                }
            }
        },
    ) {
        if (!adding) {
            Text(
                text = if (conversation.isGroup) {
                    // A group shows who created it when creatorUsername is known, and just the
                    // group label otherwise.
                    stringResource(R.string.chat_group_chat) +
                        conversation.creatorUsername?.let { " · " + stringResource(R.string.chat_group_created_by, it) }.orEmpty()
                } else {
                    // A direct chat names the other user, falling back to the conversation name
                    // when otherUsername is null.
                    stringResource(R.string.chat_private_chat_with, conversation.otherUsername ?: conversation.name)
                },
                color = buboSecondaryTextColor(),
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { SearchField(memberFilter, { memberFilter = it }, filterMembersField, clearMutedLabel) }
                TextButton(onClick = { scope.launch { loadConversationMembers(chatController, conversation) } }, content = refreshLabel)
            }
            // shown is the member list narrowed by the member filter field, and members stays the
            // unfiltered list for the empty checks.
            val shown = filterBuboConversationMembers(members, memberFilter)
            LazyColumn(Modifier.heightIn(max = 300.dp)) {
                // At most one empty pane is shown: loading with no members yet, no members at all,
                // or no members matching the filter. The rows loop below then adds nothing.
                when {
                    state.isLoadingMembers && members.isEmpty() -> item { EmptyPane(stringResource(R.string.chat_loading_members)) }
                    members.isEmpty() -> item(content = noMembersPane)
                    shown.isEmpty() -> item { EmptyPane(stringResource(R.string.chat_no_members_match)) }
                }
                // Rows are keyed by username, so usernames must be unique among members.
                items(count = shown.size, key = { shown[it].username }) { index ->
                    val member = shown[index]
                    // Tapping a member loads their profile, which opens UserProfileDialog through
                    // the controller state.
                    SearchUserRow(
                        user = member,
                        isEnabled = true,
                        statusLabel = buboConversationMemberRoleLabel(member, user.username, conversation.creatorUsername),
                        isSelected = false,
                    ) { scope.launch { loadUserProfile(chatController, member.username) } }
                }
            }
        } else {
            SearchField(query, { query = it }, searchPeopleField, clearMutedLabel)
            val count = selectedUsers.value.size
            Text(
                text = if (count == 0) stringResource(R.string.chat_select_people_add) else stringResource(R.string.chat_people_selected, count),
                color = buboSecondaryTextColor(),
            )
            SelectedPeople(selectedUsers)
            // Results are used when they belong to the current trimmed query. Unlike the new-chat
            // dialog, this check ignores whether a search is still running.
            val results = state.userSearchResults.takeIf { query.isNotBlank() && state.searchQuery == query.trim() }.orEmpty()
            // Results are split by username against the loaded members. With results [a, b, c],
            // members {a} and b already selected, existing is [a] and addable is [c].
            val memberNames = members.map { it.username }.toSet()
            val existing = results.filter { it.username in memberNames }
            val addable = results.filter { it.username !in memberNames && selectedUsers.value.none { picked -> picked.id == it.id } }
            LazyColumn(Modifier.heightIn(max = 300.dp)) {
                // Existing members and addable people share one LazyColumn, so their keys carry
                // different prefixes.
                items(
                    count = existing.size,
                    key = GroupMemberItemKey({ "member-${it.id}" }, existing),
                    contentType = GroupMemberItemType(GroupMemberNoContentType, existing),
                ) { GroupMemberRow(existing)(this, it) }
                items(
                    count = addable.size,
                    key = GroupMemberAddItemKey({ "add-${it.id}" }, addable),
                    contentType = GroupMemberAddItemType(GroupMemberAddNoContentType, addable),
                ) { GroupMemberAddRow(addable, state.isAddingMembers, selectedUsers)(this, it) }
            }
        }
        // A member error is shown in both the member view and the add view.
        state.memberError?.let { Notice(it) }
    }
}

/** Another user's public profile: status, whether a private chat is possible, open chat and block. */
@Composable
private fun UserProfileDialog(state: BuboChatUiState, chatController: BuboChatController, showConversationInfo: MutableState<Boolean>) {
    // The dialog draws nothing once the profile is cleared, which is how dismissUserProfile closes
    // it.
    val profile = state.selectedUserProfile ?: return
    val scope = rememberCoroutineScope()
    // Opening a chat needs the profile to allow it and to belong to someone other than the viewer.
    val canOpenChat = profile.canStartChat && !profile.isSelf
    ChatDialog(
        title = { DialogTitle(stringResource(R.string.chat_profile)) },
        onDismiss = chatController::dismissUserProfile,
        dismissLabel = closeLabel,
        confirmLabel = if (canOpenChat) ({ Text(stringResource(R.string.chat_open_chat), color = BuboBlue, fontWeight = FontWeight.ExtraBold) }) else null,
        confirmEnabled = !state.isOpeningPrivateChat,
        onConfirm = { scope.launch { openProfilePrivateChat(chatController, profile, chatController::dismissUserProfile, showConversationInfo) } },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(profile.username, 56.dp)
            Column {
                Text(profile.username, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text(stringResource(if (profile.isSelf) R.string.chat_your_bubo_account else R.string.chat_bubo_profile), color = buboSecondaryTextColor())
            }
        }
        if (profile.isSelf) {
            Surface(color = buboChipColor(), shape = RoundedCornerShape(50), content = thisIsYouBadge)
            Text(stringResource(R.string.chat_manage_own_account), color = buboSecondaryTextColor())
        }
        if (profile.presenceLabel.isNotBlank()) Text("${stringResource(R.string.chat_status)}: ${profile.presenceLabel}")
        if (profile.isRestricted) Text(stringResource(R.string.chat_restricted_account), color = BuboDanger)
        if (profile.isSuspended) Text(stringResource(R.string.chat_suspended_account), color = BuboDanger)
        if (!profile.isSelf) {
            Text(
                text = stringResource(
                    when {
                        profile.viewerHasBlockedUser -> R.string.chat_you_blocked_private_chat
                        profile.otherUserHasBlockedViewer -> R.string.chat_private_blocked_other
                        profile.canStartChat -> R.string.chat_available_private_chat
                        else -> R.string.chat_private_chat_unavailable
                    }
                ),
                color = buboSecondaryTextColor(),
            )
            // Blocking is offered only when private-chat blocks are enabled for this profile, and
            // never on the viewer's own profile.
            if (profile.privateChatBlocksEnabled) {
                BlockActionRow(profile.viewerHasBlockedUser) {
                    scope.launch { setProfileChatBlocked(chatController, profile, !profile.viewerHasBlockedUser) }
                }
            }
        }
        (state.userProfileError ?: state.openChatError)?.let { Notice(it) }
        state.userProfileNotice?.let { Notice(it, isError = false) }
    }
}

/**
 * Unblocking is drawn in blue and blocking in the danger color, with title and subtitle chosen by
 * the current block state.
 */
@Composable
private fun BlockActionRow(isBlocked: Boolean, onClick: () -> Unit) = ActionRow(
    title = stringResource(if (isBlocked) R.string.chat_unblock_user else R.string.chat_block_user),
    subtitle = stringResource(if (isBlocked) R.string.chat_unblock_subtitle else R.string.chat_block_subtitle),
    color = if (isBlocked) BuboBlue else BuboDanger,
    onClick = onClick,
)

/**
 * An AlertDialog in the chat screens' style; [content] is laid out in a column. It sizes itself
 * rather than taking the platform's dialog width, with which a text field inside never settles
 * (its layout keeps being redone) under Robolectric.
 */
@Composable
internal fun ChatDialog(
    title: @Composable () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: @Composable RowScope.() -> Unit,
    confirmLabel: (@Composable RowScope.() -> Unit)? = null,
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The platform's default width is turned off and the dialog is inset 20 dp from each side
    // instead.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.padding(horizontal = 20.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        containerColor = buboElevatedPanelColor(),
        title = title,
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content) },
        confirmButton = { confirmLabel?.let { TextButton(onClick = onConfirm, enabled = confirmEnabled, content = it) } },
        dismissButton = { TextButton(onClick = onDismiss, content = dismissLabel) },
    )
}

@Composable
internal fun DialogTitle(text: String) {
    // Long titles wrap to two lines and then end in an ellipsis.
    Text(text, color = buboPrimaryTextColor(), fontWeight = FontWeight.ExtraBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun ActionRow(title: String, subtitle: String?, color: Color = buboPrimaryTextColor(), onClick: () -> Unit) {
    // Clipping before clickable keeps the press ripple inside the rounded corners, and the padding
    // sits inside the touch area.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 8.dp)
    ) {
        Text(title, color = color, fontWeight = FontWeight.Bold)
        subtitle?.let { Text(it, color = buboSecondaryTextColor(), fontSize = 13.sp) }
    }
}

@Composable
internal fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: @Composable () -> Unit,
    clear: @Composable RowScope.() -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = placeholder,
        trailingIcon = if (value.isEmpty()) null else ({ TextButton(onClick = { onValueChange("") }, content = clear) }),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = buboOutlinedTextFieldColors(),
    )
}

@Composable
internal fun EmptyPane(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(24.dp), color = buboSecondaryTextColor(), textAlign = TextAlign.Center)
}

@Composable
internal fun Notice(text: String, isError: Boolean = true) {
    Surface(
        color = if (isError) buboDangerPanelColor() else buboSuccessPanelColor(),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(text, Modifier.padding(10.dp), color = if (isError) BuboDanger else BuboSuccess, fontWeight = FontWeight.Bold, fontSize = 13.sp)
    }
}

@Composable
internal fun Avatar(name: String, size: Dp = 44.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(buboChipColor()), contentAlignment = Alignment.Center) {
        // The initial is the first character of the name, uppercased. An empty name leaves the
        // circle blank.
        Text(name.take(1).uppercase(), color = BuboBlue, fontWeight = FontWeight.ExtraBold)
    }
}

/** [text] with every case-insensitive occurrence of the trimmed [query] marked. */
internal fun highlighted(text: String, query: String): AnnotatedString = buildAnnotatedString {
    append(text)
    val needle = query.trim()
    // A blank or whitespace-only query returns the text with no styling.
    if (needle.isEmpty()) return@buildAnnotatedString
    var start = text.indexOf(needle, ignoreCase = true)
    while (start >= 0) {
        addStyle(SpanStyle(background = BuboBlue.copy(alpha = 0.2f), fontWeight = FontWeight.ExtraBold), start, start + needle.length)
        start = text.indexOf(needle, start + needle.length, ignoreCase = true)
    }
}
