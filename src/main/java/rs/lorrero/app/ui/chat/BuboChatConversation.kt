/*
 * Renders the open chat conversation and the dialogs that float over it. ConversationPane owns the
 * per-conversation UI state (active panel, search toggle, media viewer target, message chosen for
 * actions, attachment open error) and an in-memory image cache, which it provides through
 * LocalAttachmentImages so every AttachmentImage in the timeline, the shared-media grid and the
 * viewer loads by message id through that one cache. MessagesPanel pages and searches the timeline
 * that buboMessageTimeline builds and decides when to follow new rows. Composer edits the
 * per-conversation draft and the picked attachment, and MessageActionsDialog walks from its menu
 * to an edit, delete or report step. Controller calls run in coroutines tied to composition, while
 * pickedAttachment and openDownloadedAttachment bridge to the content resolver and the
 * FileProvider.
 */
package rs.lorrero.app.ui.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import rs.lorrero.app.R
import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.chat.BuboChatUiState
import rs.lorrero.app.data.chat.BuboMessageTimelineItem
import rs.lorrero.app.data.chat.BuboPendingAttachment
import rs.lorrero.app.data.chat.BuboPendingSend
import rs.lorrero.app.data.chat.BuboPendingSendStatus
import rs.lorrero.app.data.chat.BuboSharedMediaItem
import rs.lorrero.app.data.chat.buboMessageBodyText
import rs.lorrero.app.data.chat.buboMessageMetadata
import rs.lorrero.app.data.chat.buboMessageReceiptLabel
import rs.lorrero.app.data.chat.buboSharedMediaItems
import rs.lorrero.app.data.chat.isBuboImageAttachment
import rs.lorrero.app.data.chat.searchBuboMessages
import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboDownloadedAttachment
import rs.lorrero.app.data.network.BuboMessage
import rs.lorrero.app.data.network.BuboMessageAttachment
import rs.lorrero.app.data.network.BuboUser
import rs.lorrero.app.data.update.BUBO_FILE_PROVIDER_AUTHORITY
import rs.lorrero.app.ui.components.BuboReportContentDialog
import rs.lorrero.app.ui.components.buboOutlinedTextFieldColors
import rs.lorrero.app.ui.components.buboPrimaryButtonColors
import rs.lorrero.app.ui.theme.BuboBlue
import rs.lorrero.app.ui.theme.BuboDanger
import rs.lorrero.app.ui.theme.buboChipColor
import rs.lorrero.app.ui.theme.buboDividerColor
import rs.lorrero.app.ui.theme.buboPanelColor
import rs.lorrero.app.ui.theme.buboScreenColor
import rs.lorrero.app.ui.theme.buboSecondaryTextColor

/**
 * Upper bound on the length of a draft or an edited message: the send and save buttons are
 * disabled above it, and the composer shows a countdown once fewer than 500 characters remain.
 */
private const val MESSAGE_MAX_CHARS = 5_000
/**
 * Number of newest messages shown at first, and the number each "show older" tap adds.
 */
private const val MESSAGE_PAGE_SIZE = 50
/**
 * Fixed reaction choices in the message action menu, one button each, shown in this order.
 */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢")

/**
 * Chooses what fills the area below the header; only Messages also shows the error notice and the
 * composer.
 */
private enum class ConversationPanel { Messages, Media, Shopping }

/**
 * Steps of the message action dialog; it starts at Menu for each message, and Edit, Delete and
 * Report are reached only from Menu.
 */
private enum class MessageActionStep { Menu, Edit, Delete, Report }

/** Loads and decodes a message's attachment image; the open conversation provides it with a cache. */
private val LocalAttachmentImages = staticCompositionLocalOf<suspend (Int) -> ImageBitmap?> { { null } }

/**
 * The open conversation: its messages (or shared media or shopping lists), the composer, the
 * message actions and the media viewer.
 */
@Composable
internal fun ConversationPane(
    state: BuboChatUiState,
    user: BuboUser,
    chatController: BuboChatController,
    conversation: BuboConversation,
    onShowInfo: () -> Unit,
) {
    // Coroutines launched here are cancelled when the pane leaves composition, so a controller
    // call still running at that point is dropped with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Keyed on the conversation id and saved across configuration changes, so opening another
    // conversation starts on Messages with search turned off.
    var panel by rememberSaveable(conversation.id) { mutableStateOf(ConversationPanel.Messages) }
    var searching by rememberSaveable(conversation.id) { mutableStateOf(false) }
    // Unlike the panel state above, these are not keyed on the conversation id; they are passed
    // down as MutableState so the panels and dialogs can both read and set them.
    val mediaViewerState = remember { mutableStateOf<BuboMediaViewerState?>(null) }
    val actionMessage = remember { mutableStateOf<BuboMessage?>(null) }
    val attachmentOpenError = remember { mutableStateOf<String?>(null) }
    // Decoded bitmaps by message id, rebuilt only when the controller instance changes; a failed
    // load is never stored, so the same id is downloaded again on its next request.
    val images = remember(chatController) { HashMap<Int, ImageBitmap>() }
    // Returns the cached bitmap, or else downloads and decodes it; a non-Success result or bytes
    // that do not decode give null. For example, the first request for id 42 downloads and stores
    // the bitmap, and every later request for 42 reads the map.
    val loadImage: suspend (Int) -> ImageBitmap? = { id ->
        images[id] ?: (chatController.downloadAttachment(id) as? BuboApiResult.Success)?.data?.bytes?.let(::decodeImage)?.also { images[id] = it }
    }
    // The outcome is reported through attachmentOpenError, which appears between the timeline and
    // the composer.
    val onOpenAttachment: (BuboMessage, BuboMessageAttachment) -> Unit = { message, attachment ->
        scope.launch { openAttachmentFor(chatController, message, context, attachment, attachmentOpenError) }
    }
    // Derived once per composition and handed both to the timeline bubbles and to the media panel,
    // so a viewer opened from either place indexes the same list.
    val mediaItems = buboSharedMediaItems(state.messages)
    // A blank conversation name falls back to a generic group or private chat label.
    val name = conversation.name.ifBlank { stringResource(if (conversation.isGroup) R.string.chat_group_chat else R.string.chat_chat) }
    // Registered only off the Messages panel, so back returns from Media or Shopping to the
    // timeline, and on Messages it passes through to whatever handles back further up.
    if (panel != ConversationPanel.Messages) BackHandler { panel = ConversationPanel.Messages }

    // Every AttachmentImage inside this block reads loadImage and so shares the cache above.
    CompositionLocalProvider(LocalAttachmentImages provides loadImage) {
        Column(Modifier.fillMaxSize().background(buboScreenColor())) {
            Column(Modifier.fillMaxWidth().background(buboPanelColor()).padding(horizontal = 6.dp, vertical = 4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Closes the conversation by clearing the controller's selection, not by
                    // changing a panel.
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
                    // Reloads from the server; failures show up as state.messageError or
                    // state.messageRefreshError in MessagesPanel.
                    TextButton(onClick = { scope.launch { loadMessages(chatController) } }, content = refreshLabel)
                }
                Row {
                    // Search toggles on its own, whatever the panel; its query text and match
                    // cursor live in MessagesPanel.
                    PanelButton(stringResource(R.string.common_search), searching) { searching = !searching }
                    PanelButton(stringResource(R.string.chat_media), panel == ConversationPanel.Media) { panel = ConversationPanel.Media }
                    PanelButton(stringResource(R.string.chat_shopping_lists), panel == ConversationPanel.Shopping) { panel = ConversationPanel.Shopping }
                }
            }
            when (panel) {
                ConversationPanel.Messages -> {
                    // The weight gives the timeline all height left after the header, the error
                    // notice and the composer.
                    MessagesPanel(
                        state, user, chatController, conversation, searching, mediaItems, mediaViewerState, actionMessage,
                        onOpenAttachment, onActionOpened = { focusManager.clearFocus() }, Modifier.weight(1f),
                    )
                    // Shown only with the Messages panel, just above the composer.
                    attachmentOpenError.value?.let { Box(Modifier.padding(8.dp)) { Notice(it) } }
                    Composer(state, chatController, conversation)
                }
                ConversationPanel.Media -> SharedMediaPanel(state.messages, mediaItems, mediaViewerState, onOpenAttachment) {
                    panel = ConversationPanel.Messages
                }
                ConversationPanel.Shopping -> ShoppingListsPanel(state, chatController, conversation, { focusManager.clearFocus() }) {
                    panel = ConversationPanel.Messages
                }
            }
        }
        // Placed outside the Column so they can appear over any panel; each draws nothing while
        // its state value is null.
        MessageActionsDialog(state, user, chatController, actionMessage)
        ImageAttachmentPreviewDialog(mediaViewerState)
    }
}

@Composable
private fun PanelButton(label: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        // The selected button is marked by both colour and a heavier weight.
        Text(label, color = if (selected) BuboBlue else buboSecondaryTextColor(), fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Bold)
    }
}

/** A panel's title row with its back button. */
@Composable
internal fun PanelHeader(title: String, subtitle: String?, back: @Composable RowScope.() -> Unit, onBack: () -> Unit) {
    // The title column takes the free width, pushing the back button to the right edge.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            subtitle?.let { Text(it, color = buboSecondaryTextColor(), fontSize = 13.sp) }
        }
        TextButton(onClick = onBack, content = back)
    }
}

/** The timeline with in-conversation search, older messages on demand and a jump to the latest. */
@Composable
private fun MessagesPanel(
    state: BuboChatUiState,
    user: BuboUser,
    chatController: BuboChatController,
    conversation: BuboConversation,
    searching: Boolean,
    mediaItems: List<BuboSharedMediaItem>,
    mediaViewerState: MutableState<BuboMediaViewerState?>,
    actionMessage: MutableState<BuboMessage?>,
    onOpenAttachment: (BuboMessage, BuboMessageAttachment) -> Unit,
    onActionOpened: () -> Unit,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    // Query, match cursor and page size are keyed on the conversation id, so a newly opened
    // conversation starts unsearched and on its first page.
    val messageSearchQuery = remember(conversation.id) { mutableStateOf("") }
    var activeMatch by remember(conversation.id) { mutableIntStateOf(0) }
    var shownCount by remember(conversation.id) { mutableIntStateOf(MESSAGE_PAGE_SIZE) }
    // With search off the query is empty, so matches is empty and paging applies again.
    val query = if (searching) messageSearchQuery.value else ""
    val matches = searchBuboMessages(state.messages, query)
    // While searching every message is shown, so each match can be scrolled to.
    val hidden = if (query.isBlank()) (state.messages.size - shownCount).coerceAtLeast(0) else 0
    // Only the shown messages get separators, so a day whose messages are all hidden gets no date
    // row.
    val timeline = buboMessageTimeline(state.messages.drop(hidden), state.selectedConversationUnreadBoundaryMessageId)
    val pending = state.pendingSends.filter { it.conversationId == conversation.id }
    // If matches shrink below activeMatch, getOrNull gives null and nothing is highlighted or
    // scrolled to.
    val activeSearchMessageId = matches.getOrNull(activeMatch)?.messageId
    val listState = rememberLazyListState()
    // The "older" row, when present, sits at list index 0, so timeline index i is list index i +
    // 1.
    val firstTimelineRow = if (hidden > 0) 1 else 0
    val rowCount = firstTimelineRow + timeline.size + pending.size
    // Key of the bottom row: the last pending send if any, else the last timeline row, in the same
    // formats the list items use so it can be compared with visible item keys; empty when there
    // are no rows.
    val latestRowKey = pending.lastOrNull()?.let { "p${it.localId}" } ?: timeline.lastOrNull()?.let(::timelineKey).orEmpty()
    val newestSeenRowKey = remember(conversation.id) { mutableStateOf<String?>(null) }
    val pendingNewestRowKey = remember(conversation.id) { mutableStateOf<String?>(null) }
    // Shared by the effect below and the floating button, both of which invoke it to scroll.
    val scrollToLatest = ScrollToLatestRow(listState, rowCount, latestRowKey, newestSeenRowKey, pendingNewestRowKey)
    // A new last row scrolls into view when the newest seen row or the new row itself is in view (a seen pending row is
    // gone once delivered or dismissed); otherwise it waits behind "New messages".
    LaunchedEffect(latestRowKey) {
        if (rowCount == 0) return@LaunchedEffect
        val seen = newestSeenRowKey.value
        if (seen == null || listState.layoutInfo.visibleItemsInfo.any { it.key == seen || it.key == latestRowKey }) scrollToLatest.invoke() else pendingNewestRowKey.value = latestRowKey
    }
    // Keyed on the message id, so stepping to another match scrolls, and the found index is
    // shifted past the "older" row.
    LaunchedEffect(activeSearchMessageId) {
        val index = timeline.indexOfFirst { it is BuboMessageTimelineItem.MessageRow && it.message.id == activeSearchMessageId }
        if (index >= 0) listState.animateScrollToItem(firstTimelineRow + index)
    }
    // Builds the row content once per composition; the query goes in as state remembered per query
    // so highlighting follows the text typed.
    val messageItem = BuboChatMessageItem(
        timeline, user, matches.map { it.messageId }, activeSearchMessageId, onActionOpened, chatController::selectReply,
        mediaViewerState, mediaItems, onOpenAttachment, actionMessage, remember(query) { mutableStateOf(query) },
    )
    // Retry runs in this composable's scope; dismiss is a direct controller call.
    val pendingItem = PendingSendItem(pending, { scope.launch { retryPendingSend(chatController, it) } }, chatController::dismissPendingSend)

    Column(modifier) {
        if (searching) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                // Any edit to the query jumps back to the first match.
                SearchField(messageSearchQuery.value, { messageSearchQuery.value = it; activeMatch = 0 }, searchMessagesField, clearBoldLabel)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = when {
                            query.isBlank() -> ""
                            matches.isEmpty() -> stringResource(R.string.chat_no_matches)
                            else -> stringResource(R.string.chat_match_count, activeMatch + 1, matches.size)
                        },
                        modifier = Modifier.weight(1f),
                        color = buboSecondaryTextColor(),
                    )
                    // Wraps around: with 3 matches and the cursor at 0, previous gives (0 - 1 + 3)
                    // % 3 = 2. Both buttons need two or more matches, which also keeps the modulo
                    // away from zero.
                    TextButton(onClick = { activeMatch = (activeMatch - 1 + matches.size) % matches.size }, enabled = matches.size > 1, content = previousLabel)
                    TextButton(onClick = { activeMatch = (activeMatch + 1) % matches.size }, enabled = matches.size > 1, content = nextLabel)
                }
            }
        }
        // A load failure comes with a retry button; a refresh failure below keeps the saved
        // messages on screen and only notes the error.
        state.messageError?.let { error ->
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { Notice(stringResource(R.string.chat_load_messages_failed) + " " + error) }
                TextButton(onClick = { scope.launch { loadMessages(chatController) } }) { Text(stringResource(R.string.common_try_again)) }
            }
        }
        state.messageRefreshError?.let { Box(Modifier.padding(horizontal = 12.dp)) { Notice(stringResource(R.string.chat_showing_saved_messages) + " · " + it) } }
        // A non-error notice from the controller, drawn in the informational style.
        state.actionNotice?.let { Box(Modifier.padding(horizontal = 12.dp)) { Notice(it, isError = false) } }
        Box(Modifier.weight(1f)) {
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
                // Present only while messages are hidden, and never during a search because hidden
                // is then 0.
                if (hidden > 0) {
                    item(key = "older") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.chat_older_hidden, hidden), Modifier.weight(1f), color = buboSecondaryTextColor(), fontSize = 13.sp)
                            // Each tap reveals one more page of 50; "show all" reveals everything.
                            TextButton(onClick = { shownCount += MESSAGE_PAGE_SIZE }, content = showOlderLabel)
                            TextButton(onClick = { shownCount = Int.MAX_VALUE }, content = showAllLabel)
                        }
                    }
                }
                // Keys come from timelineKey, so rows keep their identity and scroll position as
                // messages arrive.
                items(count = timeline.size, key = MessageItemKey(::timelineKey, timeline), contentType = MessageItemContentType(NoContentType, timeline)) {
                    messageItem(this, it)
                }
                // Pending sends always follow the delivered timeline, keyed "p" plus their local
                // id to match latestRowKey.
                items(
                    count = pending.size,
                    key = ItemKeyLookup({ "p${(it as BuboPendingSend).localId}" }, pending),
                    contentType = ItemContentTypeLookup({ "pending" }, pending),
                ) { pendingItem(this, it) }
                // With no rows at all, a refreshing message while loading, otherwise the empty
                // placeholder.
                if (rowCount == 0) {
                    if (state.isLoadingMessages) item(key = "loading") { EmptyPane(stringResource(R.string.common_refreshing)) }
                    else item(key = "empty", content = noMessagesPane)
                }
            }
            // Shown only when the list can still scroll down; its label says "New messages" while
            // a new last row is waiting, else "Jump to latest".
            if (listState.canScrollForward && rowCount > 0) {
                Surface(
                    onClick = { scope.launch { scrollToLatest.invoke() } },
                    modifier = Modifier.align(Alignment.BottomCenter).padding(10.dp),
                    shape = RoundedCornerShape(50),
                    color = BuboBlue,
                ) {
                    Text(
                        text = stringResource(if (pendingNewestRowKey.value != null) R.string.chat_new_messages else R.string.chat_jump_latest),
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Date separators before the first message of each day (by timestamp_ms, else the date part of the
 * timestamp text; each label once) and the unread divider before [unreadBoundaryMessageId].
 */
internal fun buboMessageTimeline(messages: List<BuboMessage>, unreadBoundaryMessageId: Int?): List<BuboMessageTimelineItem> {
    // Medium-length date in the default locale, used when a message carries timestamp_ms.
    val dates = DateFormat.getDateInstance(DateFormat.MEDIUM)
    // Collects labels already emitted, so a day gets one separator even when its messages are not
    // contiguous.
    val seen = HashSet<String>()
    return buildList {
        messages.forEach { message ->
            val label = message.timestampMs?.let { dates.format(Date(it)) } ?: message.timestamp.trim().substringBeforeLast(' ', "")
            if (label.isNotBlank() && seen.add(label)) add(BuboMessageTimelineItem.DateSeparator(label))
            // When both apply, the date separator comes first, then the unread divider, then the
            // message.
            if (message.id == unreadBoundaryMessageId) add(BuboMessageTimelineItem.UnreadDivider)
            add(BuboMessageTimelineItem.MessageRow(message))
        }
    }
}

/**
 * Distinct prefixes keep a date label from colliding with a message id; labels are unique because
 * buboMessageTimeline emits each one once.
 */
private fun timelineKey(item: BuboMessageTimelineItem): String = when (item) {
    is BuboMessageTimelineItem.DateSeparator -> "d${item.label}"
    BuboMessageTimelineItem.UnreadDivider -> "unread"
    is BuboMessageTimelineItem.MessageRow -> "m${item.message.id}"
}

@Composable
internal fun MessageDateSeparator(label: String) {
    // Centred pill that carries the day label in the timeline.
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Surface(color = buboChipColor(), shape = RoundedCornerShape(50)) {
            Text(label, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = buboSecondaryTextColor(), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun UnreadMessagesDivider() {
    // The two equal-weight dividers centre the badge between them.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f), color = BuboBlue.copy(alpha = 0.4f))
        Surface(color = buboChipColor(), shape = RoundedCornerShape(50), content = unreadMessagesBadge)
        HorizontalDivider(Modifier.weight(1f), color = BuboBlue.copy(alpha = 0.4f))
    }
}

/**
 * One message: author (others' only), quoted reply, attachment, text, reactions, then time, edited
 * and receipt. A tap opens its actions; a swipe (right for others', left for own) replies.
 */
@Composable
internal fun MessageBubble(
    message: BuboMessage,
    isMine: Boolean,
    matchesSearch: Boolean,
    isActiveSearchResult: Boolean,
    messageSearchQuery: String,
    onReplyMessage: (() -> Unit)?,
    onMediaClick: (BuboMessageAttachment) -> Unit,
    onMessageClick: (() -> Unit)?,
) {
    // Converts the dp distances below into pixels for the gesture handler.
    val density = LocalDensity.current
    val swipeOffset = remember { mutableStateOf(0f) }
    // Handed two distances, 56dp and 96dp in pixels, the reply callback, the shared offset and
    // which side the message sits on.
    val swipe = ReplySwipeHandler(with(density) { 56.dp.toPx() }, onReplyMessage, swipeOffset, isMine, with(density) { 96.dp.toPx() })
    val metadata = buboMessageMetadata(message, isMine)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For own messages the reply chip appears before the bubble, and only while it is
        // displaced.
        if (isMine && swipeOffset.value != 0f) Surface(color = buboChipColor(), shape = RoundedCornerShape(50), content = replyLabel)
        Surface(
            color = if (isMine) BuboBlue else buboPanelColor(),
            contentColor = if (isMine) Color.White else MaterialTheme.colorScheme.onSurface,
            shape = RoundedCornerShape(18.dp),
            border = when {
                // The active search result gets a thick danger-coloured border; other matches get
                // a thin divider-coloured one.
                isActiveSearchResult -> BorderStroke(2.dp, BuboDanger)
                matchesSearch -> BorderStroke(1.dp, buboDividerColor())
                else -> null
            },
            modifier = Modifier
                .widthIn(max = 300.dp)
                .offset { IntOffset(swipeOffset.value.roundToInt(), 0) }
                .pointerInput(message.id, swipe)
                .clip(RoundedCornerShape(18.dp))
                .clickable(enabled = onMessageClick != null) { onMessageClick?.invoke() },
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Author names appear only on others' messages.
                if (!isMine) Text(message.username, color = BuboBlue, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                // The quoted reply shows at most two lines and says "message deleted" for a
                // deleted original.
                message.replyTo?.let { reply ->
                    Surface(color = Color.Black.copy(alpha = 0.08f), shape = RoundedCornerShape(10.dp)) {
                        Column(Modifier.padding(8.dp)) {
                            Text(reply.username, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text(
                                text = if (reply.deleted) stringResource(R.string.chat_message_deleted) else reply.message,
                                fontSize = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // A deleted message hides its attachment; images render inline, other files as a
                // tappable name.
                message.attachment?.takeIf { !message.deleted }?.let { attachment ->
                    if (attachment.isBuboImageAttachment()) {
                        val description = stringResource(R.string.chat_image_attachment)
                        // The image is loaded by message id, not by attachment, through the shared
                        // cache.
                        AttachmentImage(
                            message.id,
                            Modifier.size(220.dp, 160.dp).clip(RoundedCornerShape(12.dp)).semantics { contentDescription = description }.clickable { onMediaClick(attachment) },
                        )
                    } else {
                        Text(
                            text = "${stringResource(R.string.chat_attachment)}: ${attachment.originalFilename}",
                            modifier = Modifier.clickable { onMediaClick(attachment) },
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // A null body, which buboMessageBodyText may return, draws no text row.
                val body = if (message.deleted) stringResource(R.string.chat_message_deleted) else buboMessageBodyText(message)
                body?.let { Text(highlighted(it, messageSearchQuery)) }
                if (message.reactions.isNotBlank()) Text(message.reactions, fontSize = 13.sp)
                Text(
                    text = listOfNotNull(metadata.timestamp, metadata.edited, buboMessageReceiptLabel(message.receiptStatus).takeIf { isMine }).joinToString(" · "),
                    fontSize = 11.sp,
                    color = if (isMine) Color.White.copy(alpha = 0.8f) else buboSecondaryTextColor(),
                )
            }
        }
        if (!isMine && swipeOffset.value != 0f) Surface(color = buboChipColor(), shape = RoundedCornerShape(50), content = replyLabel)
    }
}

/** A send kept on the device: sending (a retry) or failed, with retry and dismiss. */
@Composable
internal fun PendingMessageBubble(item: BuboPendingSend, onRetry: () -> Unit, onDismiss: () -> Unit) {
    // Only a failed send shows its error and the dismiss and retry buttons; any other status reads
    // as retrying.
    val failed = item.status == BuboPendingSendStatus.Failed
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalAlignment = Alignment.End) {
        Surface(color = BuboBlue.copy(alpha = 0.55f), contentColor = Color.White, shape = RoundedCornerShape(18.dp), modifier = Modifier.widthIn(max = 300.dp)) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // A send made only of an attachment has blank text, so no text line is drawn.
                if (item.message.isNotBlank()) Text(item.message)
                Text(
                    text = if (failed) listOfNotNull(stringResource(R.string.chat_could_not_send), item.errorMessage).joinToString(" · ") else stringResource(R.string.chat_retrying),
                    fontSize = 11.sp,
                )
            }
        }
        if (failed) {
            Row {
                TextButton(onClick = onDismiss, content = dismissLabel)
                TextButton(onClick = onRetry, content = retryLabel)
            }
        }
    }
}

/** The message field with its reply and attachment previews, or why this chat can't be written to. */
@Composable
private fun Composer(state: BuboChatUiState, chatController: BuboChatController, conversation: BuboConversation) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var showAttachDialog by remember { mutableStateOf(false) }
    // Cancelling the picker yields null and changes nothing; a picked item becomes either the
    // selected attachment or an attachment error.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        when (val result = uri?.let { pickedAttachment(context, it) }) {
            is AttachmentPickResult.Success -> chatController.selectAttachment(result.attachment)
            is AttachmentPickResult.Failure -> chatController.setAttachmentError(result.message)
            null -> Unit
        }
    }
    // The picker is asked only for image types.
    val pickImage = { picker.launch("image/*") }
    Column(Modifier.fillMaxWidth().background(buboPanelColor()).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A blocked private chat replaces the whole composer with the reason, an unblock option
        // when the viewer is the one blocking, and any action error.
        if (conversation.privateChatBlocked) {
            Text(stringResource(R.string.chat_messaging_unavailable), fontWeight = FontWeight.Bold)
            Text(conversation.privateChatBlockReason, color = buboSecondaryTextColor())
            if (conversation.viewerHasBlockedUser) {
                TextButton(onClick = { scope.launch { setConversationChatBlocked(chatController, conversation, false) } }) {
                    Text(stringResource(R.string.chat_unblock_user), color = BuboBlue, fontWeight = FontWeight.Bold)
                }
            }
            state.conversationActionError?.let { Notice(it) }
            // Returning here skips the draft, reply and attachment rows for a blocked chat.
            return@Column
        }
        // Drafts are stored per conversation id, so each conversation keeps its own unsent text;
        // none yet reads as empty.
        val draft = state.messageDrafts[conversation.id].orEmpty()
        val attachment = state.selectedAttachment
        state.selectedReply?.let { reply ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.chat_reply_to, reply.username), color = BuboBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(buboMessageBodyText(reply).orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis, color = buboSecondaryTextColor())
                }
                // Clearing the reply sets the controller's selected reply to null.
                TextButton(onClick = { chatController.selectReply(null) }, content = clearMutedLabel)
            }
        }
        // Replace reopens the image picker; remove clears the selected attachment.
        attachment?.let { AttachmentPreview(it, state.isUploadingAttachment, pickImage) { chatController.selectAttachment(null) } }
        (state.sendError ?: state.attachmentError)?.let { Notice(it) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = { showAttachDialog = true }, content = plusLabel)
            OutlinedTextField(
                value = draft,
                onValueChange = { chatController.saveDraft(conversation.id, it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.chat_message_placeholder)) },
                maxLines = 5,
                shape = RoundedCornerShape(18.dp),
                colors = buboOutlinedTextFieldColors(),
            )
            // Send needs no send in progress, non-blank text or an attachment, and at most 5,000
            // characters; a photo with empty text can still be sent.
            Button(
                onClick = { scope.launch { sendMessage(chatController, draft) } },
                enabled = !state.isSending && (draft.isNotBlank() || attachment != null) && draft.length <= MESSAGE_MAX_CHARS,
                colors = buboPrimaryButtonColors(),
                content = if (state.isSending) ({ Text(stringResource(R.string.chat_sending)) }) else sendLabel,
            )
        }
        // A draft of 4,700 characters leaves 300 and shows "300 left"; one of 5,020 gives -20 and
        // shows "20 over" in the danger colour.
        val left = MESSAGE_MAX_CHARS - draft.length
        if (left < 500) {
            Text(
                text = if (left >= 0) stringResource(R.string.chat_characters_left, left) else stringResource(R.string.chat_characters_over, -left),
                color = if (left >= 0) buboSecondaryTextColor() else BuboDanger,
                fontSize = 12.sp,
            )
        }
    }
    // Confirming closes the dialog first and then opens the system picker.
    if (showAttachDialog) {
        ChatDialog(
            title = attachImageTitle,
            onDismiss = { showAttachDialog = false },
            dismissLabel = cancelLabel,
            confirmLabel = { Text(stringResource(R.string.chat_photo_picker), color = BuboBlue, fontWeight = FontWeight.ExtraBold) },
            onConfirm = {
                showAttachDialog = false
                pickImage()
            },
        ) {
            Text(stringResource(R.string.chat_supported_images), color = buboSecondaryTextColor())
        }
    }
}

@Composable
private fun AttachmentPreview(attachment: BuboPendingAttachment, isUploading: Boolean, onReplace: () -> Unit, onRemove: () -> Unit) {
    // Decoded once per attachment; bytes that do not decode give null and no thumbnail.
    val image = remember(attachment) { decodeImage(attachment.bytes) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        image?.let { Image(it, stringResource(R.string.chat_photo), Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop) }
        Column(Modifier.weight(1f)) {
            Text(attachment.fileName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = stringResource(if (isUploading) R.string.chat_uploading_photo else R.string.chat_ready_send_attachment),
                color = buboSecondaryTextColor(),
                fontSize = 12.sp,
            )
        }
        // Both buttons are disabled while the attachment is uploading.
        TextButton(onClick = onReplace, enabled = !isUploading, content = replaceAttachmentLabel)
        TextButton(onClick = onRemove, enabled = !isUploading, content = removeLabel)
    }
}

/** Reads a picked image into a pending attachment, with its display name when the provider gives one. */
internal fun pickedAttachment(context: Context, uri: Uri): AttachmentPickResult {
    val resolver = context.contentResolver
    // Reads display name and size; a query error, a missing cursor or an empty cursor falls back
    // to default metadata, and a size of zero or less becomes null.
    val metadata = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) PickedAttachmentMetadata(cursor.getString(0), cursor.getLong(1).takeIf { it > 0 }) else null
        }
    }.getOrNull() ?: PickedAttachmentMetadata()
    val mimeType = resolver.getType(uri)
    // An unknown type (null) is let through; only a known non-image type is refused.
    if (mimeType != null && !mimeType.startsWith("image/")) return AttachmentPickResult.Failure(context.getString(R.string.chat_supported_images))
    // Reads the whole file into memory; a null stream or a read error reports that access was
    // blocked.
    val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        ?: return AttachmentPickResult.Failure(context.getString(R.string.chat_attachment_access_blocked))
    if (bytes.isEmpty() || metadata.sizeBytes == 0L) return AttachmentPickResult.Failure(context.getString(R.string.chat_attachment_cache_failed))
    // The name falls back to the last path segment of the URI, then to a generic "photo" label.
    val fileName = metadata.displayName ?: uri.lastPathSegment?.substringAfterLast('/') ?: context.getString(R.string.chat_photo)
    // Keeps the source URI as a string alongside the bytes.
    return AttachmentPickResult.Success(BuboPendingAttachment(fileName, mimeType, bytes, uri.toString()))
}

/** Saves a downloaded attachment under cache/attachments/ and offers it to other apps through the FileProvider. */
internal fun openDownloadedAttachment(
    context: Context,
    messageId: Int,
    attachment: BuboMessageAttachment,
    downloaded: BuboDownloadedAttachment,
): AttachmentOpenResult {
    // An empty download is refused before anything is written.
    if (downloaded.bytes.isEmpty()) return AttachmentOpenResult.Failure(context.getString(R.string.chat_attachment_empty_response))
    // Characters outside letters, digits, dot, underscore and hyphen become underscores: "my photo
    // (1).jpg" gives "my_photo__1_.jpg", and an empty name becomes "attachment".
    val safeName = attachment.originalFilename.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "attachment" }
    val uri = try {
        // The message id prefix keeps equal names from different messages apart; an existing file
        // of the same name is overwritten.
        val file = File(context.cacheDir, "attachments").apply { mkdirs() }.resolve("$messageId-$safeName")
        file.writeBytes(downloaded.bytes)
        // Any failure creating the folder, writing the file or building the URI reports a save
        // failure.
        FileProvider.getUriForFile(context, BUBO_FILE_PROVIDER_AUTHORITY, file)
    } catch (e: Exception) {
        return AttachmentOpenResult.Failure(context.getString(R.string.chat_attachment_save_failed))
    }
    // The attachment's own type wins, then the response type without parameters ("text/plain;
    // charset=utf-8" gives "text/plain"), then generic binary.
    val type = attachment.mimeType ?: downloaded.contentType?.substringBefore(';') ?: "application/octet-stream"
    // The read grant lets the viewer app open the content URI, and the new-task flag allows
    // starting from a non-activity context.
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    // No app for the type and a refused start each map to their own failure message.
    return try {
        context.startActivity(intent)
        AttachmentOpenResult.Success
    } catch (e: ActivityNotFoundException) {
        AttachmentOpenResult.Failure(context.getString(R.string.chat_attachment_no_app))
    } catch (e: SecurityException) {
        AttachmentOpenResult.Failure(context.getString(R.string.chat_attachment_open_failed))
    }
}

/**
 * Returns null when the bytes are not an image BitmapFactory can decode.
 */
private fun decodeImage(bytes: ByteArray): ImageBitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

/** A message's image attachment, loaded through [LocalAttachmentImages]. */
@Composable
private fun AttachmentImage(messageId: Int, modifier: Modifier, contentScale: ContentScale = ContentScale.Crop) {
    val load = LocalAttachmentImages.current
    // Both values are keyed on the message id, so a reused slot for another message starts blank.
    var image by remember(messageId) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(messageId) { mutableStateOf(false) }
    // Runs once per message id; failed is set only after the load returns, so while loading
    // neither the image nor the "unavailable" text shows.
    LaunchedEffect(messageId) {
        image = load(messageId)
        failed = image == null
    }
    Box(modifier.background(Color.Black.copy(alpha = 0.06f)), contentAlignment = Alignment.Center) {
        image?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = contentScale) }
        if (failed) Text(stringResource(R.string.chat_image_unavailable), fontSize = 12.sp, color = buboSecondaryTextColor())
    }
}

/** The conversation's images as a grid (a tap opens the viewer) and its other files as rows. */
@Composable
private fun SharedMediaPanel(
    messages: List<BuboMessage>,
    mediaItems: List<BuboSharedMediaItem>,
    mediaViewerState: MutableState<BuboMediaViewerState?>,
    onOpenAttachment: (BuboMessage, BuboMessageAttachment) -> Unit,
    onBack: () -> Unit,
) {
    // Non-image attachments from live messages, in reverse of the order of state.messages.
    val files = messages.filter { message -> !message.deleted && message.attachment?.isBuboImageAttachment() == false }.asReversed()
    Column(Modifier.fillMaxSize()) {
        PanelHeader(
            title = stringResource(R.string.chat_shared_media),
            subtitle = "${stringResource(R.string.chat_photos)}: ${mediaItems.size} · ${stringResource(R.string.chat_files)}: ${files.size}",
            back = backLabel,
            onBack = onBack,
        )
        // The empty message sits above a grid that then has no items.
        if (mediaItems.isEmpty() && files.isEmpty()) EmptyPane(stringResource(R.string.chat_no_media))
        LazyVerticalGrid(GridCells.Adaptive(104.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
            // Image cells are keyed by message id and size themselves to the adaptive column
            // width, each cell square.
            items(count = mediaItems.size, key = { "image-${mediaItems[it].messageId}" }, contentType = NoContentType) { index ->
                AttachmentImage(
                    mediaItems[index].messageId,
                    Modifier.padding(3.dp).aspectRatio(1f).clip(RoundedCornerShape(10.dp)).clickable {
                        // Opens the viewer on the same list and index that the grid shows.
                        mediaViewerState.value = BuboMediaViewerState(mediaItems, index)
                    },
                )
            }
            // File rows span the full grid width, below the images.
            items(count = files.size, key = { "file-${files[it].id}" }, span = { GridItemSpan(maxLineSpan) }) { index ->
                val message = files[index]
                // The filter above keeps only messages with an attachment, so this return acts as
                // a null guard.
                val attachment = message.attachment ?: return@items
                ActionRow(attachment.originalFilename, stringResource(R.string.chat_open_attachment)) { onOpenAttachment(message, attachment) }
            }
        }
    }
}

/**
 * Finds the viewer entry for a message and an equal attachment; gives null when the pair is not
 * among the media items.
 */
internal fun List<BuboSharedMediaItem>.viewerStateFor(messageId: Int, attachment: BuboMessageAttachment): BuboMediaViewerState? =
    indexOfFirst { it.messageId == messageId && it.attachment == attachment }.takeIf { it >= 0 }?.let { BuboMediaViewerState(this, it) }

/**
 * Restores the unzoomed, uncentred view.
 */
internal fun imageAttachmentPreviewDialogResetZoom(scale: MutableState<Float>, offset: MutableState<Offset>) {
    scale.value = 1f
    offset.value = Offset.Zero
}

internal fun imageAttachmentPreviewDialogUpdateScale(scale: MutableState<Float>, offset: MutableState<Offset>, newScale: Float) {
    // Clamps zoom to 1 through 4: 5 becomes 4, and 0.5 becomes 1, which also recentres the image.
    scale.value = newScale.coerceIn(1f, 4f)
    if (scale.value <= 1f) offset.value = Offset.Zero
}

/** The full-screen media viewer: pinch or double-tap zoom, previous and next. */
@Composable
private fun ImageAttachmentPreviewDialog(mediaViewerState: MutableState<BuboMediaViewerState?>) {
    // Draws nothing when the viewer is closed or its current item is missing.
    val viewer = mediaViewerState.value ?: return
    val item = viewer.currentItem ?: return
    val close = { mediaViewerState.value = null }
    // Zoom and pan are keyed on the item, so moving to another image starts unzoomed.
    val scale = remember(item) { mutableStateOf(1f) }
    val offset = remember(item) { mutableStateOf(Offset.Zero) }
    // A small tolerance above 1 decides whether the image counts as zoomed.
    val isZoomed = scale.value > 1.01f
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AttachmentImage(
                item.messageId,
                Modifier
                    .fillMaxSize()
                    .pointerInput(isZoomed, ZoomTapHandler(isZoomed, scale, offset, close))
                    .pointerInput(item, ZoomTransformHandler(scale, offset))
                    .graphicsLayer(
                        scaleX = scale.value,
                        scaleY = scale.value,
                        translationX = offset.value.x,
                        translationY = offset.value.y,
                    ),
                ContentScale.Fit,
            )
            Row(Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(item.attachment.originalFilename, Modifier.weight(1f), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                TextButton(onClick = close, content = closeWhiteLabel)
            }
            Row(Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Previous and next replace the viewer state with a shifted index, enabled by
                // hasPrevious and hasNext.
                TextButton(onClick = { mediaViewerState.value = viewer.copy(selectedIndex = viewer.selectedIndex - 1) }, enabled = viewer.hasPrevious, content = previousLabel)
                Text("${viewer.selectedIndex + 1} / ${viewer.mediaItems.size}", Modifier.weight(1f), color = Color.White, textAlign = TextAlign.Center)
                TextButton(onClick = { mediaViewerState.value = viewer.copy(selectedIndex = viewer.selectedIndex + 1) }, enabled = viewer.hasNext, content = nextLabel)
            }
        }
    }
}

/** Reply, react, edit and delete (own messages), report (others'), each confirmed in its own dialog. */
@Composable
private fun MessageActionsDialog(state: BuboChatUiState, user: BuboUser, chatController: BuboChatController, actionMessage: MutableState<BuboMessage?>) {
    val message = actionMessage.value ?: return
    val scope = rememberCoroutineScope()
    // The step is keyed on the message id, so opening actions on another message starts again at
    // the menu.
    var step by remember(message.id) { mutableStateOf(MessageActionStep.Menu) }
    val close = { actionMessage.value = null }
    // A message counts as the user's own when its username equals the user's; only then are edit
    // and delete offered.
    val isMine = message.username == user.username
    when (step) {
        MessageActionStep.Menu -> ChatDialog(title = { DialogTitle(stringResource(R.string.chat_message_actions)) }, onDismiss = close, dismissLabel = cancelLabel) {
            buboMessageBodyText(message)?.let { Text(it, color = buboSecondaryTextColor(), maxLines = 2, overflow = TextOverflow.Ellipsis) }
            SectionLabel(stringResource(R.string.chat_message_actions_safe))
            ActionRow(stringResource(R.string.chat_reply), stringResource(R.string.chat_reply_subtitle)) {
                chatController.selectReply(message)
                close()
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.chat_react), Modifier.padding(start = 6.dp).weight(1f), fontWeight = FontWeight.Bold)
                REACTIONS.forEach { emoji ->
                    TextButton(onClick = { scope.launch { reactToMessage(chatController, message.id, emoji, close) } }, enabled = !state.isMutatingMessage) {
                        Text(emoji, fontSize = 18.sp)
                    }
                }
            }
            if (isMine) {
                SectionLabel(stringResource(R.string.chat_message_actions_manage))
                ActionRow(stringResource(R.string.chat_edit), stringResource(R.string.chat_edit_subtitle)) { step = MessageActionStep.Edit }
                ActionRow(stringResource(R.string.chat_delete), stringResource(R.string.chat_delete_subtitle), BuboDanger) { step = MessageActionStep.Delete }
            }
            // Reporting is offered only when the message itself allows it.
            if (message.canReport) {
                SectionLabel(stringResource(R.string.chat_message_actions_safety))
                ActionRow(stringResource(R.string.chat_report_message), stringResource(R.string.chat_report_subtitle), BuboDanger) { step = MessageActionStep.Report }
            }
            state.actionError?.let { Notice(it) }
        }

        MessageActionStep.Edit -> {
            // Starts from the message's current text; leaving and re-entering Edit begins again
            // from that text.
            var text by remember { mutableStateOf(message.message) }
            ChatDialog(
                title = editMessageTitle,
                onDismiss = close,
                dismissLabel = cancelLabel,
                confirmLabel = saveLabel,
                confirmEnabled = text.isNotBlank() && text.length <= MESSAGE_MAX_CHARS && !state.isMutatingMessage,
                onConfirm = { scope.launch { editMessage(chatController, message.id, text, close) } },
            ) {
                OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth(), maxLines = 6, colors = buboOutlinedTextFieldColors())
                state.actionError?.let { Notice(it) }
            }
        }

        MessageActionStep.Delete -> ChatDialog(
            title = deleteMessageTitle,
            onDismiss = close,
            dismissLabel = cancelLabel,
            confirmLabel = deleteLabel,
            confirmEnabled = !state.isMutatingMessage,
            onConfirm = { scope.launch { deleteMessage(chatController, message.id, close) } },
        ) {
            Text(stringResource(R.string.chat_delete_message_body))
            state.actionError?.let { Notice(it) }
        }

        MessageActionStep.Report -> BuboReportContentDialog(
            title = stringResource(R.string.chat_report_message),
            targetPreview = buboMessageBodyText(message).orEmpty(),
            isSubmitting = state.isMutatingMessage,
            errorMessage = state.actionError,
            onSubmit = { reasonCode, note -> scope.launch { reportMessageAndFinish(chatController, message.id, reasonCode, note.ifBlank { null }, close) } },
            onDismiss = close,
        )
    }
}

@Composable
private fun SectionLabel(text: String) {
    // Section headings are shown in upper case in small, heavy secondary text.
    Text(text.uppercase(), Modifier.padding(start = 6.dp, top = 4.dp), color = buboSecondaryTextColor(), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold)
}
