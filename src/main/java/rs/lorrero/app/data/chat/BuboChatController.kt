/*
 * Holds the chat screen's state in one MutableStateFlow and changes it only by copying. Each
 * suspending action sets its busy flag, calls the gateway, then writes the data or error back and
 * often saves to the local store. The visible `conversations` list is always derived from
 * allConversations by withConversations, which drops locally archived ids and puts pins first, so
 * any change to the list, pins or archive must pass through it. Switching or leaving a
 * conversation resets its per-conversation fields, and results that arrive for a conversation or
 * query that is no longer current are dropped. Sends that get no answer from the server become
 * persisted pending sends, stored without their attachments.
 */
package rs.lorrero.app.data.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboBlockedPrivateChatUser
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboDownloadedAttachment
import rs.lorrero.app.data.network.BuboMessage
import rs.lorrero.app.data.network.BuboPublicUserProfile
import rs.lorrero.app.data.network.BuboSearchUser
import rs.lorrero.app.data.network.BuboShoppingListItem

/**
 * Conversations, the open conversation and everything done in it, in one immutable state. Pins,
 * local archive, drafts, pending sends and the saved lists live in the local store, so they outlast
 * a restart. Every update after a suspending call re-reads the state through update {}.
 */
class BuboChatController(
    private val gateway: BuboChatGateway,
    private val localStore: BuboConversationLocalStore,
) {
    /**
     * Starts from the stored archive, pins, pending sends and drafts, which are read from the
     * store only here; conversations and messages stay empty until loadConversations or
     * selectConversation fills them.
     */
    private val _state = MutableStateFlow(
        BuboChatUiState(
            archivedConversations = localStore.loadArchivedConversations(),
            pinnedConversationIds = localStore.loadPinnedConversationIds(),
            pendingSends = localStore.loadPendingSends(),
            messageDrafts = localStore.loadMessageDrafts(),
        )
    )
    /**
     * Read-only view for the UI; every write goes through _state inside this class.
     */
    val state: StateFlow<BuboChatUiState> = _state.asStateFlow()

    /**
     * When the server can't be reached and nothing is shown yet, the saved list is shown with
     * conversationRefreshError; conversationError only when nothing was saved either.
     */
    suspend fun loadConversations() {
        // Clears only conversationError; conversationRefreshError stays until a success or a new
        // failure replaces it.
        _state.update { it.copy(isLoadingConversations = true, conversationError = null) }
        when (val result = gateway.conversations()) {
            is BuboApiResult.Success -> {
                val all = result.data
                // The cache is written before the state changes and holds the full server list,
                // archived entries included, so a later offline start can show it.
                localStore.saveCachedConversations(all)
                _state.update { s ->
                    // Locally archived entries take the server's newer copy where it has one.
                    val archived = s.archivedConversations.map { archivedConversation -> all.firstOrNull { it.id == archivedConversation.id } ?: archivedConversation }
                    s.copy(isLoadingConversations = false, conversationRefreshError = null, archivedConversations = archived)
                        .withConversations(all)
                }
                // Saved again because the merge may have replaced archived entries with newer
                // server copies.
                localStore.saveArchivedConversations(_state.value.archivedConversations)
            }
            is BuboApiResult.Failure -> {
                // Read from the store outside update {}, whose block may run more than once, and
                // only when the state has nothing to show.
                val saved = if (_state.value.allConversations.isEmpty()) localStore.loadCachedConversations() else emptyList()
                _state.update { s ->
                    when {
                        // Checked first against the current state: a list that appeared during the
                        // call is kept and only flagged as stale.
                        s.allConversations.isNotEmpty() -> s.copy(isLoadingConversations = false, conversationRefreshError = result.message)
                        // Saved conversations shown this way come with the refresh error rather
                        // than conversationError, which marks them as not fresh.
                        saved.isNotEmpty() -> s.copy(isLoadingConversations = false, conversationRefreshError = result.message).withConversations(saved)
                        else -> s.copy(isLoadingConversations = false, conversationError = result.message)
                    }
                }
            }
        }
    }

    /**
     * Shows the saved messages at once, then loads. The unread divider goes above the last
     * unreadCount messages (by position, since the viewer is unknown here).
     */
    suspend fun selectConversation(conversation: BuboConversation) {
        // A negative unread count is treated as zero, which also means no unread divider
        // afterwards.
        val opened = conversation.unreadCount.coerceAtLeast(0)
        // Read before the update so the saved messages show while the network load runs; they
        // replace whatever the previous conversation showed.
        val cached = localStore.loadCachedMessages(conversation.id)
        _state.update { s ->
            val base = if (s.selectedConversation?.id == conversation.id) s else s.leftConversation()
            base.copy(
                selectedConversation = conversation,
                selectedConversationOpenedUnreadCount = opened,
                selectedConversationUnreadBoundaryMessageId = null,
                messages = cached,
                allConversations = s.allConversations.markedRead(conversation.id),
                conversations = s.conversations.markedRead(conversation.id),
                archivedConversations = s.archivedConversations.markedRead(conversation.id),
            )
        }
        // Must follow the update, because loadMessages takes the conversation id from the state.
        loadMessages()
        // Skipped when another conversation was opened during the load. With 10 messages and
        // opened 3 the index is 7, so the divider sits above the last three; with opened 15 it
        // clamps to 0, the first message; an empty list gives null.
        _state.update { s ->
            if (s.selectedConversation?.id != conversation.id || opened == 0) s
            else s.copy(selectedConversationUnreadBoundaryMessageId = s.messages.getOrNull((s.messages.size - opened).coerceAtLeast(0))?.id)
        }
    }

    /** Back to the list: the selection and everything tied to it are dropped. */
    fun clearSelectedConversation() {
        // Also resets isLoadingMessages, so a load still running for the old conversation can't
        // leave the flag on; loadMessages drops that load's late result.
        _state.update { it.leftConversation().copy(selectedConversation = null, messages = emptyList(), selectedConversationOpenedUnreadCount = 0, selectedConversationUnreadBoundaryMessageId = null) }
    }

    /** Reloads the selected conversation; messageRefreshError keeps the shown messages. */
    suspend fun loadMessages() {
        // Without a selection nothing happens, not even the loading flag.
        val conversationId = _state.value.selectedConversation?.id ?: return
        // Only the flag is set here; the previous errors stay until the result replaces them.
        _state.update { it.copy(isLoadingMessages = true) }
        val result = gateway.messages(conversationId)
        // The cache is filed under the id captured at the start, so it is written even when that
        // conversation was left in the meantime.
        if (result is BuboApiResult.Success) localStore.saveCachedMessages(conversationId, result.data)
        _state.update { s ->
            // A result for a conversation left meanwhile is dropped; that conversation's own load clears the flag.
            when {
                s.selectedConversation?.id != conversationId -> s
                result is BuboApiResult.Success -> s.copy(isLoadingMessages = false, messages = result.data, messageError = null, messageRefreshError = null)
                // With nothing on screen there is nothing to keep, so the failure becomes
                // messageError rather than a refresh error.
                result is BuboApiResult.Failure && s.messages.isEmpty() -> s.copy(isLoadingMessages = false, messageError = result.message)
                result is BuboApiResult.Failure -> s.copy(isLoadingMessages = false, messageRefreshError = result.message)
                else -> s
            }
        }
    }

    /**
     * When the server can't be reached (no HTTP code) the message becomes a stored pending send; a
     * refusal (e.g. 403 in a blocked chat) sets sendError and keeps the text as the draft.
     */
    suspend fun sendMessage(message: String) {
        // One snapshot, so the attachment and reply sent are the ones selected when the call
        // began.
        val current = _state.value
        val conversation = current.selectedConversation ?: run {
            // Refused before isSending is touched.
            _state.update { it.copy(sendError = "Open a conversation first.") }
            return
        }
        // Only surrounding whitespace is dropped; an attachment with empty text is still a valid
        // send.
        val text = message.trim()
        if (text.isEmpty() && current.selectedAttachment == null) {
            _state.update { it.copy(sendError = "Write a message or attach a file first.") }
            return
        }
        // Built up front so that an offline failure stores exactly what was attempted. nextLocalId
        // returns the lower of minus the clock and one below the smallest kept id: at time 1000
        // with a kept id of -1000 it gives -1001, and with nothing kept it gives -1000.
        val send = BuboPendingSend(nextLocalId(), conversation.id, text, current.selectedAttachment, current.selectedReply?.id)
        _state.update { it.copy(isSending = true, sendError = null) }
        val result = deliver(send)
        // A code means the server answered and refused. Such a send is not queued, and the reply
        // and attachment stay selected for another try.
        if (result is BuboApiResult.Failure && result.code != null) {
            _state.update { it.copy(isSending = false, sendError = result.message) }
            // The trimmed text goes back into the draft so it can be edited.
            saveDraft(conversation.id, text)
            return
        }
        if (result is BuboApiResult.Failure) {
            // No code means no answer, so the send is stored as Failed for retryPendingSend; this
            // is the only place a send is queued.
            updatePendingSends { it + send.copy(status = BuboPendingSendStatus.Failed, errorMessage = result.message) }
        }
        // Reached on success and on offline failure alike, so the composer is cleared in both
        // cases.
        _state.update { it.copy(isSending = false, selectedReply = null, selectedAttachment = null) }
        saveDraft(conversation.id, "")
        // Only a delivered message is reloaded; a queued one is not in the server's list.
        if (result is BuboApiResult.Success) loadMessages()
    }

    /** The attachment is uploaded again when the send still holds it (not after a restart). */
    suspend fun retryPendingSend(localId: Long) {
        // Only a Failed entry is retried, so a second call while one is Sending does nothing.
        val send = _state.value.pendingSends.firstOrNull { it.localId == localId && it.status == BuboPendingSendStatus.Failed } ?: return
        // The entry is marked Sending, and saved, before the suspending call.
        updatePendingSends { list -> list.map { if (it.localId == localId) it.copy(status = BuboPendingSendStatus.Sending, errorMessage = null) else it } }
        // Delivers the entry as held in state; its attachment is present only if this process
        // still has it.
        when (val result = deliver(send)) {
            is BuboApiResult.Success -> {
                // A delivered send leaves the queue; its message then comes from the server.
                updatePendingSends { list -> list.filterNot { it.localId == localId } }
                // Reloads only when that conversation is open; otherwise its messages load the
                // next time it is selected.
                if (_state.value.selectedConversation?.id == send.conversationId) loadMessages()
            }
            is BuboApiResult.Failure -> updatePendingSends { list ->
                list.map { if (it.localId == localId) it.copy(status = BuboPendingSendStatus.Failed, errorMessage = result.message) else it }
            }
        }
    }

    /**
     * Removes the entry, whatever its status, without contacting the server.
     */
    fun dismissPendingSend(localId: Long) {
        updatePendingSends { list -> list.filterNot { it.localId == localId } }
    }

    suspend fun editMessage(messageId: Int, message: String) =
        messageAction({ gateway.editMessage(messageId, message) }) { "Message edited." }

    suspend fun deleteMessage(messageId: Int) =
        messageAction({ gateway.deleteMessage(messageId) }) { "Message deleted." }

    suspend fun reactToMessage(messageId: Int, emoji: String) =
        messageAction({ gateway.reactToMessage(messageId, emoji) }) { "Reaction saved." }

    /**
     * A null note is sent as an empty string, and a non-blank server message replaces the default
     * notice.
     */
    suspend fun reportMessage(messageId: Int, reasonCode: String, note: String?) =
        messageAction({ gateway.reportMessage(messageId, reasonCode, note.orEmpty()) }) { it.message?.takeIf { it.isNotBlank() } ?: "Report sent." }

    /**
     * Goes straight to the gateway; no flag or error field in the state is touched.
     */
    suspend fun downloadAttachment(messageId: Int): BuboApiResult<BuboDownloadedAttachment> =
        gateway.downloadAttachment(messageId)

    fun selectAttachment(attachment: BuboPendingAttachment?) {
        // Passing null removes the selection; any new choice also clears the last attachment
        // error.
        _state.update { it.copy(selectedAttachment = attachment, attachmentError = null) }
    }

    fun setAttachmentError(message: String?) {
        _state.update { it.copy(attachmentError = message) }
    }

    fun selectReply(message: BuboMessage?) {
        _state.update { it.copy(selectedReply = message) }
    }

    /** A blank draft removes the conversation's entry. */
    fun saveDraft(conversationId: Int, text: String) {
        // Example: saving "hi" for 4 adds 4 to "hi", and saving "  " for 4 then removes that
        // entry.
        _state.update { s -> s.copy(messageDrafts = if (text.isBlank()) s.messageDrafts - conversationId else s.messageDrafts + (conversationId to text)) }
        // Written from the new state after the update, so the store matches what the UI shows.
        localStore.saveMessageDrafts(_state.value.messageDrafts)
    }

    /**
     * distinct keeps a single entry when an already pinned id is pinned again, so unpinning's
     * single removal is enough.
     */
    fun pinConversation(conversationId: Int) = updatePins { (it + conversationId).distinct() }

    fun unpinConversation(conversationId: Int) = updatePins { it - conversationId }

    /** Archive is local only: the conversation leaves `conversations` but stays in allConversations. */
    fun archiveConversation(conversation: BuboConversation) =
        updateArchived { list -> list.filterNot { it.id == conversation.id } + conversation }

    /**
     * Dropping the id from the archive makes withConversations, run by updateArchived, list the
     * conversation again.
     */
    fun restoreConversation(conversation: BuboConversation) =
        updateArchived { list -> list.filterNot { it.id == conversation.id } }

    /** The server's hide: the conversation leaves every list until new activity brings it back. */
    suspend fun hideConversation(conversation: BuboConversation) {
        // The server hide reuses isArchivingConversation as its busy flag and clears the previous
        // action's outcome.
        _state.update { it.copy(isArchivingConversation = true, conversationActionError = null, conversationActionNotice = null) }
        when (val result = gateway.hideConversation(conversation.id)) {
            is BuboApiResult.Success -> {
                // The conversation is dropped from the local archive as well as from the server
                // lists, and withConversations rebuilds the visible list.
                _state.update { s ->
                    s.copy(
                        isArchivingConversation = false,
                        conversationActionNotice = "Conversation hidden.",
                        archivedConversations = s.archivedConversations.filterNot { it.id == conversation.id },
                    ).withConversations(s.allConversations.filterNot { it.id == conversation.id })
                }
                localStore.saveArchivedConversations(_state.value.archivedConversations)
                // Both saves follow the state change, so an offline start from the cache doesn't
                // show the hidden conversation again.
                localStore.saveCachedConversations(_state.value.allConversations)
            }
            is BuboApiResult.Failure -> _state.update { it.copy(isArchivingConversation = false, conversationActionError = result.message) }
        }
    }

    fun clearConversationActionError() {
        _state.update { it.copy(conversationActionError = null) }
    }

    /** A result for a query that has since changed is dropped. */
    suspend fun searchUsers(query: String) {
        // The query is stored first, and earlier results stay visible until this call's result
        // arrives.
        _state.update { it.copy(searchQuery = query, isSearchingUsers = true, userSearchError = null) }
        val result = gateway.searchUsers(query)
        _state.update { s ->
            when {
                // A newer searchUsers call has changed searchQuery, so this result is ignored and
                // the newer call clears the flag.
                s.searchQuery != query -> s
                result is BuboApiResult.Success -> s.copy(isSearchingUsers = false, userSearchResults = result.data)
                result is BuboApiResult.Failure -> s.copy(isSearchingUsers = false, userSearchError = result.message)
                else -> s
            }
        }
    }

    suspend fun openPrivateChat(username: String) {
        _state.update { it.copy(isOpeningPrivateChat = true, openChatError = null) }
        val result = gateway.openPrivateChat(username)
        // A failure and a missing id both give 0.
        val id = (result as? BuboApiResult.Success)?.data ?: 0
        // The fallback row uses the trimmed username as its name until the reloaded list supplies
        // the server's copy.
        if (id > 0) openCreatedConversation(BuboConversation(id = id, name = username.trim(), otherUsername = username.trim()))
        // Runs after the chat has been opened. A failure shows its message, a success with id 0
        // shows the fixed text, and a success with id 12 leaves null.
        _state.update {
            it.copy(
                isOpeningPrivateChat = false,
                openChatError = (result as? BuboApiResult.Failure)?.message ?: "BUBO opened the chat without returning an id.".takeIf { id <= 0 },
            )
        }
    }

    suspend fun createGroupConversation(name: String, users: List<BuboSearchUser>) {
        _state.update { it.copy(isCreatingGroup = true, groupChatError = null) }
        val result = gateway.createGroupConversation(name, users.map { it.id })
        // A success whose conversation has a non-positive id counts as not created.
        val created = (result as? BuboApiResult.Success)?.data?.takeIf { it.id > 0 }
        // The group opens before isCreatingGroup is cleared.
        if (created != null) openCreatedConversation(created)
        _state.update {
            it.copy(
                isCreatingGroup = false,
                groupChatError = (result as? BuboApiResult.Failure)?.message ?: "BUBO created the group without returning it.".takeIf { created == null },
            )
        }
    }

    suspend fun loadConversationMembers(conversationId: Int) {
        _state.update { it.copy(isLoadingMembers = true, memberError = null) }
        when (val result = gateway.conversationMembers(conversationId)) {
            is BuboApiResult.Success -> _state.update { it.copy(isLoadingMembers = false, conversationMembers = result.data) }
            is BuboApiResult.Failure -> _state.update { it.copy(isLoadingMembers = false, memberError = result.message) }
        }
    }

    suspend fun addConversationMembers(conversationId: Int, users: List<BuboSearchUser>) {
        _state.update { it.copy(isAddingMembers = true, memberError = null) }
        // The server's answer replaces the member list outright.
        when (val result = gateway.addConversationMembers(conversationId, users.map { it.id })) {
            is BuboApiResult.Success -> _state.update { it.copy(isAddingMembers = false, conversationMembers = result.data) }
            is BuboApiResult.Failure -> _state.update { it.copy(isAddingMembers = false, memberError = result.message) }
        }
    }

    suspend fun loadUserProfile(username: String) {
        _state.update { it.copy(isLoadingUserProfile = true, userProfileError = null, userProfileNotice = null, openChatError = null) }
        when (val result = gateway.userProfile(username)) {
            is BuboApiResult.Success -> _state.update { it.copy(isLoadingUserProfile = false, selectedUserProfile = result.data) }
            is BuboApiResult.Failure -> _state.update { it.copy(isLoadingUserProfile = false, userProfileError = result.message) }
        }
    }

    fun dismissUserProfile() {
        _state.update { it.copy(selectedUserProfile = null, userProfileError = null, userProfileNotice = null) }
    }

    suspend fun loadBlockedPrivateChatUsers() {
        _state.update { it.copy(isLoadingPrivateChatBlocks = true, privateChatBlocksError = null) }
        when (val result = gateway.blockedPrivateChatUsers()) {
            is BuboApiResult.Success -> _state.update { it.copy(isLoadingPrivateChatBlocks = false, blockedPrivateChatUsers = result.data) }
            is BuboApiResult.Failure -> _state.update { it.copy(isLoadingPrivateChatBlocks = false, privateChatBlocksError = result.message) }
        }
    }

    /** From the blocked-users list: privateChatBlocksNotice / privateChatBlocksError. */
    suspend fun setPrivateChatBlocked(user: BuboBlockedPrivateChatUser, shouldBlock: Boolean) =
        changeBlock(user.username, shouldBlock) { notice, error -> copy(privateChatBlocksNotice = notice, privateChatBlocksError = error) }

    /** From a conversation: conversationActionNotice / conversationActionError. */
    suspend fun setPrivateChatBlocked(conversation: BuboConversation, shouldBlock: Boolean) {
        // A group, or a chat without a non-blank other username, is refused before any server
        // call.
        val username = conversation.otherUsername?.takeIf { !conversation.isGroup && it.isNotBlank() } ?: run {
            _state.update { it.copy(conversationActionError = "Only private chats can be blocked.") }
            return
        }
        changeBlock(username, shouldBlock) { notice, error -> copy(conversationActionNotice = notice, conversationActionError = error) }
    }

    /** From a profile: userProfileNotice / userProfileError. */
    suspend fun setUserProfilePrivateChatBlocked(profile: BuboPublicUserProfile, shouldBlock: Boolean) =
        changeBlock(profile.username, shouldBlock) { notice, error -> copy(userProfileNotice = notice, userProfileError = error) }

    suspend fun loadShoppingLists(conversationId: Int) {
        _state.update { it.copy(isLoadingShoppingLists = true, shoppingListError = null) }
        when (val result = gateway.shoppingLists(conversationId)) {
            is BuboApiResult.Success -> _state.update { s ->
                // The selection stays when the list still exists, else falls back to the first.
                val selected = s.selectedShoppingListId?.takeIf { id -> result.data.any { it.id == id } } ?: result.data.firstOrNull()?.id
                // Example: with list 5 selected and new lists 3 and 7, 5 is gone, so 3 is
                // selected; an empty result selects null.
                s.copy(isLoadingShoppingLists = false, shoppingLists = result.data, selectedShoppingListId = selected)
            }
            is BuboApiResult.Failure -> _state.update { it.copy(isLoadingShoppingLists = false, shoppingListError = result.message) }
        }
    }

    fun selectShoppingList(shoppingListId: Int?) {
        _state.update { it.copy(selectedShoppingListId = shoppingListId) }
    }

    /** In the selected conversation; the new list becomes the selected one. */
    suspend fun createShoppingList(name: String) {
        // Lists belong to the selected conversation; without one, the error is set and nothing is
        // sent.
        val conversationId = _state.value.selectedConversation?.id ?: run {
            _state.update { it.copy(shoppingListError = "Open a conversation first.") }
            return
        }
        // A create returns no data, so the new list is found as the id that wasn't there before.
        val before = _state.value.shoppingLists.map { it.id }.toSet()
        if (shoppingMutation("Shopping list created.") { gateway.createShoppingList(conversationId, name) }) {
            // shoppingMutation has already reloaded the lists. Example: with {3, 7} before and 3,
            // 7, 9 now, 9 is selected; if no new id appears, the selection stays.
            _state.update { s -> s.copy(selectedShoppingListId = s.shoppingLists.firstOrNull { it.id !in before }?.id ?: s.selectedShoppingListId) }
        }
    }

    suspend fun renameShoppingList(shoppingListId: Int, name: String) {
        shoppingMutation("Shopping list renamed.") { gateway.renameShoppingList(shoppingListId, name) }
    }

    suspend fun deleteShoppingList(shoppingListId: Int) {
        shoppingMutation("Shopping list deleted.") { gateway.deleteShoppingList(shoppingListId) }
    }

    suspend fun addShoppingListItem(shoppingListId: Int, text: String) {
        shoppingMutation("Item added.") { gateway.addShoppingListItem(shoppingListId, text) }
    }

    suspend fun updateShoppingListItem(item: BuboShoppingListItem, isPurchased: Boolean) {
        shoppingMutation(if (isPurchased) "Item ticked off." else "Item unticked.") { gateway.updateShoppingListItem(item, isPurchased) }
    }

    suspend fun deleteShoppingListItem(item: BuboShoppingListItem) {
        shoppingMutation("Item deleted.") { gateway.deleteShoppingListItem(item.id) }
    }

    /** Uploads the attachment first (isUploadingAttachment), then sends with it. */
    private suspend fun deliver(send: BuboPendingSend): BuboApiResult<Int> {
        val uploaded = send.attachment?.let { attachment ->
            _state.update { it.copy(isUploadingAttachment = true) }
            val result = gateway.uploadAttachment(send.conversationId, attachment)
            _state.update { it.copy(isUploadingAttachment = false) }
            // A failed upload returns from deliver itself, so the message is never sent without
            // its attachment.
            when (result) {
                is BuboApiResult.Success -> result.data
                is BuboApiResult.Failure -> return result
            }
        }
        // uploaded is null when there is no attachment, and the send then carries only text and
        // the reply id.
        return gateway.sendMessage(send.conversationId, send.message, uploaded, send.replyToMessageId)
    }

    /** Negative, and below every kept local id, so two sends in one millisecond still differ. */
    private fun nextLocalId(): Long =
        minOf(-System.currentTimeMillis(), (_state.value.pendingSends.minOfOrNull { it.localId } ?: 0L) - 1)

    /** Attachment bytes are not written to the store; a restored send carries text only. */
    private fun updatePendingSends(transform: (List<BuboPendingSend>) -> List<BuboPendingSend>) {
        _state.update { it.copy(pendingSends = transform(it.pendingSends)) }
        // The state keeps the attachment for retries in this session; the stored copy has none.
        localStore.savePendingSends(_state.value.pendingSends.map { it.copy(attachment = null) })
    }

    private fun updatePins(transform: (List<Int>) -> List<Int>) {
        // Rebuilding from allConversations re-sorts the visible list, so a pin or unpin shows at
        // once.
        _state.update { s -> s.copy(pinnedConversationIds = transform(s.pinnedConversationIds)).withConversations(s.allConversations) }
        localStore.savePinnedConversationIds(_state.value.pinnedConversationIds)
    }

    private fun updateArchived(transform: (List<BuboConversation>) -> List<BuboConversation>) {
        // Rebuilding removes the conversation from the visible list, or brings it back.
        _state.update { s -> s.copy(archivedConversations = transform(s.archivedConversations)).withConversations(s.allConversations) }
        localStore.saveArchivedConversations(_state.value.archivedConversations)
    }

    /** Success reloads the messages and sets actionNotice; failure sets actionError. */
    private suspend fun <T> messageAction(call: suspend () -> BuboApiResult<T>, notice: (T) -> String) {
        // Clears the previous action's outcome before the call.
        _state.update { it.copy(isMutatingMessage = true, actionError = null, actionNotice = null) }
        when (val result = call()) {
            is BuboApiResult.Success -> {
                // The reload runs before the notice is set, so isMutatingMessage stays true until
                // the list shows the change.
                loadMessages()
                _state.update { it.copy(isMutatingMessage = false, actionNotice = notice(result.data)) }
            }
            is BuboApiResult.Failure -> _state.update { it.copy(isMutatingMessage = false, actionError = result.message) }
        }
    }

    /** Reloads the selected conversation's lists after a success; returns whether it succeeded. */
    private suspend fun shoppingMutation(notice: String, call: suspend () -> BuboApiResult<Unit>): Boolean {
        _state.update { it.copy(isMutatingShoppingList = true, shoppingListError = null, shoppingListNotice = null) }
        val result = call()
        if (result is BuboApiResult.Failure) {
            _state.update { it.copy(isMutatingShoppingList = false, shoppingListError = result.message) }
            return false
        }
        // Without an open conversation nothing is reloaded and true is still returned;
        // loadShoppingLists sets its own flag and error.
        _state.value.selectedConversation?.let { loadShoppingLists(it.id) }
        _state.update { it.copy(isMutatingShoppingList = false, shoppingListNotice = notice) }
        return true
    }

    /**
     * After a change the conversations, the blocked list and a shown profile of that user are
     * reloaded; the outcome goes to the caller's notice and error fields through [report].
     */
    private suspend fun changeBlock(
        username: String,
        shouldBlock: Boolean,
        report: BuboChatUiState.(notice: String?, error: String?) -> BuboChatUiState,
    ) {
        // report(null, null) clears the calling screen's notice and error before the call.
        _state.update { it.copy(isBlockingPrivateChat = true).report(null, null) }
        when (val result = gateway.setPrivateChatBlocked(username, shouldBlock)) {
            is BuboApiResult.Success -> {
                // These reloads run in order, each with its own flag and error fields; a failure
                // among them doesn't turn this outcome into an error.
                loadConversations()
                loadBlockedPrivateChatUsers()
                // Only a shown profile of this same user is reloaded, so its block state matches.
                if (_state.value.selectedUserProfile?.username == username) loadUserProfile(username)
                // Example: blocking a user when the server's message is blank gives that username
                // followed by " is blocked.".
                val notice = result.data.message?.takeIf { it.isNotBlank() } ?: if (shouldBlock) "$username is blocked." else "$username is unblocked."
                _state.update { it.copy(isBlockingPrivateChat = false).report(notice, null) }
            }
            is BuboApiResult.Failure -> _state.update { it.copy(isBlockingPrivateChat = false).report(null, result.message) }
        }
    }

    /** Loads the list and selects the new conversation, or [fallback] when the list lacks it. */
    private suspend fun openCreatedConversation(fallback: BuboConversation) {
        // The list loads first so the selection can use the server's copy.
        loadConversations()
        // Falls back to the given row when the list lacks the id, for example when the load
        // failed.
        selectConversation(_state.value.allConversations.firstOrNull { it.id == fallback.id } ?: fallback)
    }

    /**
     * `conversations` is [all] minus the locally archived ids, pinned first and otherwise in server
     * order; the selected conversation takes the fresh copy.
     */
    private fun BuboChatUiState.withConversations(all: List<BuboConversation>): BuboChatUiState {
        // Archive ids come from the receiver, so a caller that changes the archive must copy it
        // into the state before calling this.
        val archivedIds = archivedConversations.map { it.id }.toSet()
        // Example: with 1, 2, 3, 4, 2 archived and 4 pinned, the result is 4, 1, 3. sortedBy is
        // stable, so pinned rows keep server order among themselves, not pin order. A selected
        // conversation missing from all keeps its old copy.
        return copy(
            allConversations = all,
            conversations = all.filter { it.id !in archivedIds }.sortedBy { it.id !in pinnedConversationIds },
            selectedConversation = selectedConversation?.let { selected -> all.firstOrNull { it.id == selected.id } ?: selected },
        )
    }

    /** What belongs to the open conversation is cleared when another one opens or the list returns. */
    private fun BuboChatUiState.leftConversation() = copy(
        isLoadingMessages = false,
        selectedReply = null,
        selectedAttachment = null,
        shoppingLists = emptyList(),
        selectedShoppingListId = null,
        conversationMembers = emptyList(),
        messageError = null,
        messageRefreshError = null,
        sendError = null,
        actionError = null,
        actionNotice = null,
        attachmentError = null,
        shoppingListError = null,
        shoppingListNotice = null,
        memberError = null,
    )

    /**
     * Only the matching id gets unreadCount 0; every other row is returned unchanged.
     */
    private fun List<BuboConversation>.markedRead(id: Int) = map { if (it.id == id) it.copy(unreadCount = 0) else it }
}
