/*
 * Builds the app's root composable and two helpers that keep the Threads badge in step with the
 * server and the notification store. BuboApp keys the controllers and the notification summary
 * repository on the backend environment, so switching backend builds them anew. The notification
 * store, gateway and scheduler last for the whole composition. The auth state flow picks one of
 * three views: a progress view while the session is checked, the login form, or a home scaffold
 * with Chats, Threads and Profile tabs. Two MutableState holders for unread thread notifications
 * and their count are shared by the badge, the Threads screen and the helpers below, which write
 * them in place.
 */
package rs.lorrero.app.ui.auth

import android.content.pm.ApplicationInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import rs.lorrero.app.R
import rs.lorrero.app.data.auth.BuboAuthController
import rs.lorrero.app.data.auth.BuboAuthUiState
import rs.lorrero.app.data.chat.BuboChatController
import rs.lorrero.app.data.chat.BuboConversationPreferences
import rs.lorrero.app.data.home.buildBuboHomeSummary
import rs.lorrero.app.data.network.BuboApiClient
import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboBackendPreferences
import rs.lorrero.app.data.network.BuboThreadNotification
import rs.lorrero.app.data.notifications.BuboChatNotificationGateway
import rs.lorrero.app.data.notifications.BuboChatNotificationScheduler
import rs.lorrero.app.data.notifications.BuboChatNotificationStore
import rs.lorrero.app.data.notifications.BuboNotificationSummaryRepository
import rs.lorrero.app.data.notifications.markActiveConversationRead
import rs.lorrero.app.data.threads.BuboThreadsController
import rs.lorrero.app.data.update.BuboApkUpdateController
import rs.lorrero.app.ui.chat.BuboChatScreen
import rs.lorrero.app.ui.components.BuboLogo
import rs.lorrero.app.ui.profile.BuboProfileScreen
import rs.lorrero.app.ui.theme.buboScreenColor
import rs.lorrero.app.ui.threads.BuboThreadsScreen
import rs.lorrero.app.ui.threads.ThreadAttachmentPickResult

/**
 * The app's root: restores the session, shows sign-in while signed out and the home shell while
 * signed in. The controllers are made here from the app's repositories; choosing another backend
 * makes them anew, so every request goes to the chosen one.
 */
@Composable
fun BuboApp(
    isAppInForeground: Boolean,
    selectedLanguageTag: String,
    onApplyLanguage: (String) -> Unit,
    selectedAppearanceMode: String,
    systemUsesDarkTheme: Boolean,
    onSelectAppearance: (String) -> Unit,
    requestedConversationId: Int?,
    onRequestedConversationHandled: () -> Unit,
    requestedThreadId: Int?,
    requestedThreadNotificationId: Int?,
    onRequestedThreadHandled: () -> Unit,
    requestedPasswordResetToken: String?,
    onRequestedPasswordResetHandled: () -> Unit,
) {
    // The application context, not the activity, is handed to everything remembered here, so none
    // of it keeps a reference to the activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val backendPreferences = remember { BuboBackendPreferences(context) }
    // Read once from the preferences and changed only by the picker callback below; each change
    // rebuilds every remember keyed on it.
    var backendEnvironment by remember { mutableStateOf(backendPreferences.currentEnvironment()) }
    // True only when the FLAG_DEBUGGABLE bit is set in the application flags; it decides whether
    // the login form shows the backend chips.
    val showBackendPicker = remember { context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 }
    // Keyed on backendEnvironment, so picking another backend drops this controller and its state
    // and makes one around a new repository.
    val authController = remember(backendEnvironment) { BuboAuthController(BuboApiClient.createAuthRepository(context)) }
    val chatController = remember(backendEnvironment) {
        BuboChatController(BuboApiClient.createChatRepository(context), BuboConversationPreferences(context))
    }
    val threadsController = remember(backendEnvironment) { BuboThreadsController(BuboApiClient.createThreadsRepository(context)) }
    val notificationSummaryRepository = remember(backendEnvironment) { BuboApiClient.createNotificationSummaryRepository(context) }
    // Not keyed on the backend, so the store, gateway and scheduler keep the same instances across
    // a backend switch.
    val notificationStore = remember { BuboChatNotificationStore(context) }
    val notificationGateway = remember { BuboChatNotificationGateway(context) }
    val notificationScheduler = remember { BuboChatNotificationScheduler(context) }
    // Plain remembered states rather than controller state; they are passed as MutableState to the
    // helpers, which write their values directly.
    val unreadThreadNotificationCount = remember { mutableStateOf(0) }
    val unreadThreadNotifications = remember { mutableStateOf(emptyList<BuboThreadNotification>()) }
    var isRefreshingBadges by remember { mutableStateOf(false) }
    // Launches a suspend refresh on the composition's scope with isRefreshingBadges true for its
    // duration. The finally resets the flag even when the refresh throws or the scope is
    // cancelled.
    val refreshingBadges = { refresh: suspend () -> Unit ->
        scope.launch {
            isRefreshingBadges = true
            try {
                refresh()
            } finally {
                isRefreshingBadges = false
            }
        }
    }
    // Collected from whichever controller is current; after a rebuild, collection moves to the new
    // controller's flow.
    val authState by authController.state.collectAsState()

    // A reset link wins over the session check: it signs out and opens the new-password form.
    LaunchedEffect(authController, requestedPasswordResetToken) {
        val token = requestedPasswordResetToken
        if (token != null) {
            authController.openPasswordResetLink(token)
            // If the caller then clears the token, the effect runs again with null and calls
            // restoreSession only if the state is still CheckingSession.
            onRequestedPasswordResetHandled()
        } else if (authController.state.value == BuboAuthUiState.CheckingSession) {
            authController.restoreSession()
        }
    }
    // The background check runs while signed in and stops at sign-out, a 401 included.
    val signedIn = when (authState) {
        // Three-valued on purpose: null while checking leaves the scheduler alone, so a cold start
        // neither schedules nor cancels before the session is known.
        BuboAuthUiState.CheckingSession -> null
        is BuboAuthUiState.Authenticated -> true
        is BuboAuthUiState.Unauthenticated -> false
    }
    // Keyed on the Boolean, not the state, so changes inside Authenticated, such as a profile
    // update, do not reschedule; only a switch between signed in and signed out does.
    LaunchedEffect(signedIn) {
        when (signedIn) {
            true -> notificationScheduler.schedule()
            false -> notificationScheduler.cancel()
            null -> Unit
        }
    }

    // Binding the state lets each branch read its smart-cast fields, such as user, mode or
    // openProfileOnStart.
    when (val state = authState) {
        BuboAuthUiState.CheckingSession -> Box(
            modifier = Modifier.fillMaxSize().background(buboScreenColor()),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The logo variant follows systemUsesDarkTheme, not selectedAppearanceMode.
                BuboLogo(modifier = Modifier.size(88.dp), darkBackground = systemUsesDarkTheme)
                CircularProgressIndicator()
                Text(stringResource(R.string.auth_checking_session))
            }
        }

        is BuboAuthUiState.Unauthenticated -> BuboAuthScaffold(systemUsesDarkTheme) {
            // Arguments follow BuboLoginScreen's parameter order. Each form callback launches its
            // suspend call on the BuboApp scope, not a branch scope, so a request keeps running
            // when a state change moves the UI to another branch.
            BuboLoginScreen(
                state,
                showBackendPicker,
                { username, password -> scope.launch { loginUser(authController, username, password) } },
                { username, email, password, confirmation ->
                    scope.launch { registerUser(authController, username, email, password, confirmation) }
                },
                { email -> scope.launch { requestPasswordReset(authController, email) } },
                { password, confirmation -> scope.launch { completePasswordReset(authController, password, confirmation) } },
                authController::setAuthMode,
                backendEnvironment,
                { environment ->
                    backendPreferences.setEnvironment(environment)
                    // The value is read back from the preferences rather than taken from the chip,
                    // so the state matches what was stored. The new value then rebuilds the keyed
                    // controllers.
                    backendEnvironment = backendPreferences.currentEnvironment()
                },
            )
        }

        is BuboAuthUiState.Authenticated -> {
            // rememberSaveable keeps the tab across configuration changes. openProfileOnStart is
            // read only when no saved value exists. Leaving this branch on sign-out discards the
            // saved tab, so the next sign-in reads the flag again.
            var destination by rememberSaveable {
                mutableStateOf(if (state.openProfileOnStart) BuboHomeDestination.Profile else BuboHomeDestination.Chats)
            }
            val chatState by chatController.state.collectAsState()
            val threadsState by threadsController.state.collectAsState()
            // Recomputed on each recomposition from the chat state; its unreadMessageCount feeds
            // the Chats badge.
            val homeSummary = buildBuboHomeSummary(chatState)
            // Shared by the Threads and Profile screens as their home action, which always lands
            // on Chats.
            val openHome = { destination = BuboHomeDestination.Chats }

            // The listed chats are the background check's baseline, and the chat open in the
            // foreground is the one it leaves out.
            LaunchedEffect(chatState.allConversations) {
                // An empty list is never saved, so it cannot replace the stored list.
                if (chatState.allConversations.isNotEmpty()) {
                    // The selected chat is saved with unreadCount 0. With no selection, the id is
                    // null and the list is saved unchanged.
                    notificationStore.saveConversations(markActiveConversationRead(chatState.allConversations, chatState.selectedConversation?.id))
                }
            }
            // Null while the app is in the background, so a chat left open behind other apps
            // clears the stored active id instead of setting it.
            val openConversationId = chatState.selectedConversation?.id?.takeIf { isAppInForeground }
            LaunchedEffect(openConversationId) {
                if (openConversationId != null) notificationStore.saveActiveConversationId(openConversationId) else notificationStore.clearActiveConversationId()
            }
            // Keyed on threadsController, so it runs each time the signed-in branch enters the
            // composition and again whenever the controller is rebuilt.
            LaunchedEffect(threadsController) {
                refreshBadges(notificationSummaryRepository, notificationStore, unreadThreadNotificationCount, unreadThreadNotifications)
            }
            LaunchedEffect(requestedConversationId) {
                // Only the tab is switched here. BuboChatScreen receives the id itself and the
                // handled callback.
                if (requestedConversationId != null) destination = BuboHomeDestination.Chats
            }
            // A thread notification opens its thread; without a thread id, the notification names it.
            LaunchedEffect(requestedThreadId, requestedThreadNotificationId) {
                // Example: with requestedThreadId null and notification id 12 matching an unread
                // entry whose threadId is 5, thread 5 opens. If 12 is not in the unread list, the
                // effect returns without calling onRequestedThreadHandled.
                val threadId = requestedThreadId
                    ?: unreadThreadNotifications.value.firstOrNull { it.id == requestedThreadNotificationId }?.threadId
                    ?: return@LaunchedEffect
                destination = BuboHomeDestination.Threads
                // The tapped notification is cleared by its own id, because the call below clears
                // only entries found in the unread list.
                requestedThreadNotificationId?.let(notificationGateway::clearThreadNotification)
                clearThreadNotificationsLocally(
                    notificationGateway = notificationGateway,
                    notificationStore = notificationStore,
                    unreadThreadNotifications = unreadThreadNotifications,
                    unreadThreadNotificationCount = unreadThreadNotificationCount,
                    threadId = threadId,
                )
                // The thread is selected after the local clear, so the badge has already dropped
                // when selectThread runs.
                threadsController.selectThread(threadId)
                // This is reported last, so a cancelled effect before this point leaves the
                // request pending.
                onRequestedThreadHandled()
            }

            Scaffold(
                containerColor = buboScreenColor(),
                bottomBar = {
                    NavigationBar {
                        // There is one item per enum entry, in declaration order. A badge shows
                        // only for a count above zero, and Profile never gets one.
                        BuboHomeDestination.entries.forEach { item ->
                            val badge = when (item) {
                                BuboHomeDestination.Chats -> homeSummary.unreadMessageCount
                                BuboHomeDestination.Threads -> unreadThreadNotificationCount.value
                                BuboHomeDestination.Profile -> 0
                            }
                            NavigationBarItem(
                                selected = destination == item,
                                onClick = { destination = item },
                                icon = {
                                    BadgedBox(badge = { if (badge > 0) Badge { Text(badge.toString()) } }) {
                                        // Color.Unspecified keeps the drawable's own colours
                                        // instead of tinting it.
                                        Icon(painterResource(item.iconResource), contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.Unspecified)
                                    }
                                },
                                label = { Text(stringResource(item.labelResource)) },
                            )
                        }
                    }
                },
            ) { padding ->
                Box(modifier = Modifier.padding(padding).fillMaxSize()) {
                    // Only the selected tab is composed. Switching away drops its composition, and
                    // its effects and remembers start fresh when it returns.
                    when (destination) {
                        BuboHomeDestination.Chats -> BuboChatScreen(
                            user = state.user,
                            chatController = chatController,
                            notificationGateway = notificationGateway,
                            notificationStore = notificationStore,
                            isAppInForeground = isAppInForeground,
                            homeSummary = homeSummary,
                            requestedConversationId = requestedConversationId,
                            onRequestedConversationHandled = onRequestedConversationHandled,
                            onOpenProfile = { destination = BuboHomeDestination.Profile },
                        )

                        BuboHomeDestination.Threads -> {
                            // Runs each time the Threads tab is shown, because the effect leaves
                            // with the tab; the key restarts it only for a new controller.
                            LaunchedEffect(threadsController) {
                                loadThreadsAndBadges(
                                    threadsController,
                                    notificationSummaryRepository,
                                    notificationStore,
                                    unreadThreadNotificationCount,
                                    unreadThreadNotifications,
                                )
                            }
                            BuboThreadsScreen(
                                state = threadsState,
                                unreadThreadNotifications = unreadThreadNotifications.value,
                                isRefreshingBadges = isRefreshingBadges,
                                onOpenHome = openHome,
                                onRefresh = {
                                    refreshingBadges {
                                        // Pull-to-refresh runs inside refreshingBadges, so
                                        // isRefreshingBadges stays true until this call returns.
                                        loadThreadsAndBadges(threadsController, notificationSummaryRepository, notificationStore, unreadThreadNotificationCount, unreadThreadNotifications)
                                    }
                                },
                                onSelectScope = { threadScope ->
                                    scope.launch {
                                        // A scope change reloads without setting
                                        // isRefreshingBadges, so no refresh indicator follows it.
                                        loadThreadsAndRefreshBadges(threadsController, threadScope, notificationSummaryRepository, notificationStore, unreadThreadNotificationCount, unreadThreadNotifications)
                                    }
                                },
                                onSelectThread = { thread ->
                                    scope.launch {
                                        // Launched on the BuboApp scope, so switching tabs does
                                        // not cancel the selection or the badge update.
                                        selectThreadAndRefreshBadges(thread, threadsController, notificationGateway, notificationStore, unreadThreadNotifications, unreadThreadNotificationCount, notificationSummaryRepository)
                                    }
                                },
                                onBack = threadsController::clearSelectedThread,
                                onOpenCreateThread = threadsController::openCreateThread,
                                onCloseCreateThread = threadsController::closeCreateThread,
                                onCreateThread = { title, body -> scope.launch { createThread(threadsController, title, body) } },
                                onPickThreadAttachment = { result ->
                                    when (result) {
                                        is ThreadAttachmentPickResult.Success -> threadsController.selectThreadAttachment(result.attachment)
                                        is ThreadAttachmentPickResult.Failure -> threadsController.setThreadAttachmentError(result.message)
                                    }
                                },
                                onClearThreadAttachment = threadsController::clearThreadAttachment,
                                onToggleFollow = { scope.launch { toggleSelectedThreadFollow(threadsController) } },
                                onSendReply = { content ->
                                    scope.launch {
                                        // The reply also goes through the BuboApp scope and is
                                        // given the badge holders to update after sending.
                                        sendThreadReplyAndRefresh(threadsController, content, notificationSummaryRepository, notificationStore, unreadThreadNotificationCount, unreadThreadNotifications)
                                    }
                                },
                                onDeleteThread = { scope.launch { deleteSelectedThread(threadsController) } },
                                onDeleteReply = { comment -> scope.launch { deleteThreadReply(threadsController, comment) } },
                                onReportThread = { reasonCode, note, onDone -> scope.launch { reportSelectedThread(threadsController, reasonCode, note, onDone) } },
                                onEditReply = { comment, content -> scope.launch { editThreadReply(threadsController, comment, content) } },
                                onRefreshBadges = {
                                    refreshingBadges { refreshBadges(notificationSummaryRepository, notificationStore, unreadThreadNotificationCount, unreadThreadNotifications) }
                                },
                                onReportReply = { comment, reasonCode, note, onDone ->
                                    scope.launch { reportThreadReply(threadsController, comment, reasonCode, note, onDone) }
                                },
                            )
                        }

                        // updateController is remembered inside this branch, so a new
                        // BuboApkUpdateController is made each time the Profile tab is shown.
                        BuboHomeDestination.Profile -> BuboProfileScreen(
                            state = state,
                            chatState = chatState,
                            backendEnvironment = backendEnvironment,
                            notificationGateway = notificationGateway,
                            selectedLanguageTag = selectedLanguageTag,
                            onApplyLanguage = onApplyLanguage,
                            selectedAppearanceMode = selectedAppearanceMode,
                            onSelectAppearance = onSelectAppearance,
                            onOpenHome = openHome,
                            onRefresh = { scope.launch { refreshAuthSession(authController) } },
                            onLogout = { scope.launch { logoutUser(authController) } },
                            onSaveUsername = { username -> scope.launch { saveUsername(authController, username) } },
                            onSaveEmail = { email -> scope.launch { saveEmail(authController, email) } },
                            onResendVerificationEmail = { scope.launch { resendVerificationEmail(authController) } },
                            onUploadAvatar = { avatar -> scope.launch { uploadPendingAvatar(authController, avatar) } },
                            onLoadBlockedUsers = { scope.launch { loadBlockedUsers(chatController) } },
                            onUnblockUser = { user -> scope.launch { unblockPrivateChatUser(chatController, user) } },
                            onClearFeedback = authController::clearProfileFeedback,
                            updateController = remember { BuboApkUpdateController(context) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Refreshes the Threads badge from the server's notification center. The listed notifications
 * become the background check's baseline, so what the app has shown is not posted again.
 */
internal suspend fun refreshShellNotificationBadges(
    notificationSummaryRepository: BuboNotificationSummaryRepository,
    notificationStore: BuboChatNotificationStore,
    unreadThreadNotificationCount: MutableState<Int>,
    unreadThreadNotifications: MutableState<List<BuboThreadNotification>>,
) {
    val result = notificationSummaryRepository.unreadSummary()
    // Any non-success result leaves both states and the store untouched, so the old badge stays.
    if (result is BuboApiResult.Success) {
        // Example: entries 1 read, 2 unread and 3 unread keep 2 and 3 in the list. The count comes
        // from the server's own field, not from this list's size.
        unreadThreadNotifications.value = result.data.threadNotifications.filterNot { it.isRead }
        // Clamped so that a negative count from the server shows no badge.
        unreadThreadNotificationCount.value = result.data.unreadThreadNotifications.coerceAtLeast(0)
        // The full list, read entries included, goes to the store.
        notificationStore.saveThreadNotifications(result.data.threadNotifications)
    }
}

/**
 * Takes an opened thread's notifications off the badge and the status bar before the server is
 * asked again.
 */
internal fun clearThreadNotificationsLocally(
    notificationGateway: BuboChatNotificationGateway,
    notificationStore: BuboChatNotificationStore,
    unreadThreadNotifications: MutableState<List<BuboThreadNotification>>,
    unreadThreadNotificationCount: MutableState<Int>,
    threadId: Int,
) {
    // Keeps only the unread entries for this thread; entries for other threads stay on the badge.
    val cleared = unreadThreadNotifications.value.filter { it.threadId == threadId }
    // Notifications are dismissed by notification id. The list is empty when nothing matched.
    notificationGateway.clearThreadNotifications(cleared.map { it.id })
    // The thread is marked read in the store even when no unread entry matched.
    notificationStore.markThreadRead(threadId)
    // Removes the matched entries by equality.
    unreadThreadNotifications.value = unreadThreadNotifications.value - cleared.toSet()
    // Example: a count of 4 with 2 cleared gives 2. A count of 1 with 3 cleared gives 0 after the
    // clamp, since the count and the local list come from separate server fields.
    unreadThreadNotificationCount.value = (unreadThreadNotificationCount.value - cleared.size).coerceAtLeast(0)
}
