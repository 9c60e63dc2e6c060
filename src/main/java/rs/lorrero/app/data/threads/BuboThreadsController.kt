/*
 * Drives the threads screen as one immutable BuboThreadsUiState held in a StateFlow. Each public
 * action validates its input, sets a busy flag and clears its own error, calls BuboThreadsGateway,
 * and then writes the outcome back with copy. Changes to a thread (create, reply, follow, edit or
 * delete a comment) are followed by a threadDetail fetch and a list reload, so the shown thread
 * and list reflect the server. The acting thread id is taken from the loaded selectedThread, or
 * else from selectedThreadId while detail is loading or has failed. Writes made after a gateway
 * call copy the current _state.value, so fields changed in the meantime are kept.
 */
package rs.lorrero.app.data.threads

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboThreadListItem
import rs.lorrero.app.data.network.BuboUploadedAttachment

/**
 * createThread rejects a trimmed title longer than this; a title of exactly 120 characters passes
 * and one of 121 fails.
 */
const val BUBO_THREAD_TITLE_MAX_CHARS: Int = 120

/**
 * createThread rejects a trimmed body longer than this; the body may be empty when an attachment
 * is picked.
 */
const val BUBO_THREAD_BODY_MAX_CHARS: Int = 5000

class BuboThreadsController(
    private val gateway: BuboThreadsGateway,
) {
    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _state = MutableStateFlow(BuboThreadsUiState())
    val state: StateFlow<BuboThreadsUiState> = _state.asStateFlow()

    /**
     * The scope defaults to the current one, so a plain call refreshes the list in place and
     * passing another scope switches it. With showLoading false the call is a silent refresh: no
     * spinner is shown, and earlier errors stay until the result arrives.
     */
    suspend fun loadThreads(
        scope: BuboThreadScope = _state.value.scope,
        showLoading: Boolean = true,
    ) {
        val current = _state.value
        // The requested scope is written before the request, so the chosen scope shows while
        // loading.
        _state.value = if (showLoading) {
            current.copy(
                scope = scope,
                isLoadingThreads = true,
                threadsError = null,
                threadsRefreshError = null,
            )
        } else {
            current.copy(scope = scope)
        }

        when (val result = gateway.threads(scope)) {
            is BuboApiResult.Success -> {
                val page = result.data
                // The server's page.scope replaces the requested scope, so the state follows the
                // scope that was actually served.
                _state.value = _state.value.copy(
                    isLoadingThreads = false,
                    threads = page.threads,
                    scope = page.scope,
                    isThreadsAvailable = page.available,
                    setupHint = page.setupHint,
                    threadsError = null,
                    threadsRefreshError = null,
                )
            }

            is BuboApiResult.Failure -> {
                // A blocking error only when nothing is shown yet; otherwise keep the list and report the refresh error.
                _state.value = if (showLoading && _state.value.threads.isEmpty()) {
                    _state.value.copy(isLoadingThreads = false, threadsError = result.message, threadsRefreshError = null)
                } else {
                    // A silent refresh (showLoading false) that fails always lands here, even when
                    // the list is empty.
                    _state.value.copy(isLoadingThreads = false, threadsError = null, threadsRefreshError = result.message)
                }
            }
        }
    }

    /**
     * Delegates by id, so both overloads share the same validation and loading path.
     */
    suspend fun selectThread(thread: BuboThreadListItem) {
        selectThread(thread.id)
    }

    /**
     * An id of zero or below is rejected without a request, and the current selection stays in
     * place.
     */
    suspend fun selectThread(threadId: Int) {
        if (threadId <= 0) {
            _state.value = _state.value.copy(detailError = "BUBO returned an invalid thread.")
            return
        }

        // All per-thread flags and messages from the previous thread are cleared before the fetch,
        // so stale errors or busy ids cannot carry over; the list and scope are kept.
        _state.value = resetThreadState(selectedThreadId = threadId, isLoadingDetail = true, isCreatingThread = false)
        when (val result = gateway.threadDetail(threadId)) {
            is BuboApiResult.Success -> {
                val thread = result.data
                // A negative count from the server is treated as zero, so it neither triggers a
                // refresh nor shows as marked.
                val marked = thread.notificationsMarkedRead.coerceAtLeast(0)
                // Reload the list when unread counts changed or the thread is not listed yet.
                val shouldRefreshThreads = marked > 0 || _state.value.threads.none { it.id == threadId }
                // The list reload runs after the detail fetch. If it fails, the old list is kept
                // without an error and the detail still shows.
                val refreshedThreadsResult = if (shouldRefreshThreads) {
                    gateway.threads(_state.value.scope)
                } else {
                    null
                }
                val threads = (refreshedThreadsResult as? BuboApiResult.Success)?.data?.threads ?: _state.value.threads
                _state.value = _state.value.copy(
                    isLoadingDetail = false,
                    selectedThread = thread,
                    threads = threads,
                    detailError = null,
                    threadNotificationsMarkedRead = marked,
                )
            }

            is BuboApiResult.Failure -> _state.value = _state.value.copy(
                isLoadingDetail = false,
                detailError = result.message,
            )
        }
    }

    /**
     * Drops any selected thread and all per-thread state, including a previously picked
     * attachment, and enters create mode.
     */
    fun openCreateThread() {
        _state.value = resetThreadState(selectedThreadId = null, isLoadingDetail = false, isCreatingThread = true)
    }

    /**
     * Only create-form state is cleared; the selection, list and reply state are left as they are.
     */
    fun closeCreateThread() {
        _state.value = _state.value.copy(
            isSubmittingThread = false,
            isCreatingThread = false,
            isUploadingThreadAttachment = false,
            selectedThreadAttachment = null,
            createThreadError = null,
            threadAttachmentError = null,
        )
    }

    /**
     * A newly picked attachment replaces the previous one and clears both the create error and the
     * attachment error.
     */
    fun selectThreadAttachment(attachment: BuboThreadPendingAttachment) {
        _state.value = _state.value.copy(
            selectedThreadAttachment = attachment,
            createThreadError = null,
            threadAttachmentError = null,
        )
    }

    fun clearThreadAttachment() {
        _state.value = _state.value.copy(selectedThreadAttachment = null, threadAttachmentError = null)
    }

    /**
     * Only the message is set; the picked attachment stays selected.
     */
    fun setThreadAttachmentError(message: String) {
        _state.value = _state.value.copy(threadAttachmentError = message)
    }

    /**
     * Validation runs on the trimmed text in a fixed order and stops at the first failure: blank
     * title, title too long, body too long, then empty body with no attachment. Example: a title
     * of "  " with an empty body reports only the title message.
     */
    suspend fun createThread(rawTitle: String, rawBody: String) {
        val title = rawTitle.trim()
        val body = rawBody.trim()
        val attachment = _state.value.selectedThreadAttachment
        if (title.isBlank()) {
            _state.value = _state.value.copy(createThreadError = "Add a title first.")
            return
        }
        if (title.length > BUBO_THREAD_TITLE_MAX_CHARS) {
            _state.value = _state.value.copy(createThreadError = "Keep the title under 120 characters.")
            return
        }
        if (body.length > BUBO_THREAD_BODY_MAX_CHARS) {
            _state.value = _state.value.copy(createThreadError = "Keep the post under 5000 characters.")
            return
        }
        if (body.isBlank() && attachment == null) {
            _state.value = _state.value.copy(createThreadError = "Write something or attach an image first.")
            return
        }

        // isUploadingThreadAttachment is set only when there is a file to send. Both busy flags
        // stay true until the upload and the create have finished or one of them has failed.
        _state.value = _state.value.copy(
            isSubmittingThread = true,
            isUploadingThreadAttachment = attachment != null,
            createThreadError = null,
            threadAttachmentError = null,
        )

        val uploadedAttachment = if (attachment != null) {
            // A null result means uploadThreadAttachment has already written the error and cleared
            // the busy flags, so there is nothing left to do here.
            uploadThreadAttachment(attachment) ?: return
        } else {
            null
        }

        _state.value = _state.value.copy(isUploadingThreadAttachment = false)

        // On failure the form stays open with the attachment still selected, so a retry reads
        // selectedThreadAttachment and uploads it again.
        when (val result = gateway.createThread(title, body, uploadedAttachment)) {
            is BuboApiResult.Success -> {
                openCreatedThread(result.data.id)
            }

            is BuboApiResult.Failure -> _state.value = _state.value.copy(
                isSubmittingThread = false,
                createThreadError = result.message,
            )
        }
    }

    /**
     * Returns the uploaded attachment only when the server confirmed a non-blank storedFilename. A
     * success with a blank name is handled like a failure and leaves the attachment selected.
     */
    private suspend fun uploadThreadAttachment(attachment: BuboThreadPendingAttachment): BuboUploadedAttachment? =
        when (val result = gateway.uploadThreadAttachment(attachment)) {
            is BuboApiResult.Success -> {
                val uploaded = result.data
                if (uploaded.storedFilename.isBlank()) {
                    _state.value = _state.value.copy(
                        isSubmittingThread = false,
                        isUploadingThreadAttachment = false,
                        threadAttachmentError = "BUBO returned no thread image confirmation.",
                    )
                    null
                } else {
                    uploaded
                }
            }

            is BuboApiResult.Failure -> {
                _state.value = _state.value.copy(
                    isSubmittingThread = false,
                    isUploadingThreadAttachment = false,
                    threadAttachmentError = result.message,
                )
                null
            }
        }

    /**
     * With a valid id, the list is refreshed before the detail fetch so the new thread appears in
     * it. Both outcomes then close the form, select the new id and increment
     * createThreadSuccessNonce, because the thread exists on the server even if its detail fails
     * to load. With an invalid id the form stays open with an error.
     */
    private suspend fun openCreatedThread(threadId: Int) {
        if (threadId <= 0) {
            _state.value = _state.value.copy(
                isSubmittingThread = false,
                isUploadingThreadAttachment = false,
                createThreadError = "BUBO created the thread without returning an id.",
            )
            return
        }

        val refreshedThreadsResult = gateway.threads(_state.value.scope)
        // If the list refresh fails, the previous list is kept without reporting an error.
        val threads = (refreshedThreadsResult as? BuboApiResult.Success)?.data?.threads ?: _state.value.threads
        when (val detailResult = gateway.threadDetail(threadId)) {
            is BuboApiResult.Success -> {
                val thread = detailResult.data
                _state.value = _state.value.copy(
                    isSubmittingThread = false,
                    isCreatingThread = false,
                    isUploadingThreadAttachment = false,
                    isLoadingDetail = false,
                    createThreadError = null,
                    selectedThreadAttachment = null,
                    threadAttachmentError = null,
                    threads = threads,
                    selectedThreadId = threadId,
                    selectedThread = thread,
                    detailError = null,
                    createThreadSuccessNonce = _state.value.createThreadSuccessNonce + 1,
                )
            }

            is BuboApiResult.Failure -> _state.value = _state.value.copy(
                isSubmittingThread = false,
                isCreatingThread = false,
                isUploadingThreadAttachment = false,
                isLoadingDetail = false,
                createThreadError = null,
                selectedThreadAttachment = null,
                threadAttachmentError = null,
                threads = threads,
                selectedThreadId = threadId,
                selectedThread = null,
                createThreadSuccessNonce = _state.value.createThreadSuccessNonce + 1,
                detailError = detailResult.message,
            )
        }
    }

    /**
     * A reply needs only a selected id, so it can be sent while the thread's detail has failed to
     * load.
     */
    suspend fun sendReply(rawContent: String) {
        val content = rawContent.trim()
        if (content.isBlank()) {
            _state.value = _state.value.copy(replyError = "Write a reply first.")
            return
        }
        val threadId = _state.value.selectedThread?.id ?: _state.value.selectedThreadId ?: run {
            _state.value = _state.value.copy(replyError = "Open a thread before replying.")
            return
        }

        // Clearing threadActionError here keeps an older action message from showing beside the
        // reply result.
        _state.value = _state.value.copy(isSendingReply = true, replyError = null, threadActionError = null)
        when (val result = gateway.createReply(threadId, content)) {
            is BuboApiResult.Success -> reloadThreadAfterReply(threadId)
            is BuboApiResult.Failure -> _state.value = _state.value.copy(
                isSendingReply = false,
                replyError = result.message,
            )
        }
    }

    /**
     * After a successful delete, the selection is cleared before the list reload. That reload is
     * silent, so its failure becomes threadsRefreshError and the list stays visible.
     */
    suspend fun deleteSelectedThread() {
        val threadId = _state.value.selectedThread?.id ?: _state.value.selectedThreadId ?: run {
            _state.value = _state.value.copy(threadActionError = "Open a thread before deleting it.")
            return
        }

        // Follow, reply and action errors are cleared so that only this delete's outcome is shown;
        // on failure the selection stays.
        _state.value = _state.value.copy(
            isDeletingThread = true,
            followError = null,
            replyError = null,
            threadActionError = null,
        )
        when (val result = gateway.deleteThread(threadId)) {
            is BuboApiResult.Success -> {
                _state.value = _state.value.copy(
                    selectedThreadId = null,
                    selectedThread = null,
                    isLoadingDetail = false,
                    isDeletingThread = false,
                    editingReplyId = null,
                    deletingReplyId = null,
                    detailError = null,
                    followError = null,
                    replyError = null,
                    threadActionError = null,
                    threadNotificationsMarkedRead = 0,
                )
                loadThreads(showLoading = false)
            }

            is BuboApiResult.Failure -> _state.value = _state.value.copy(
                isDeletingThread = false,
                threadActionError = result.message,
            )
        }
    }

    /**
     * The reason code is trimmed and must not be blank; the note is trimmed and may be empty.
     * reportingThreadId marks the thread whose report is in flight.
     */
    suspend fun reportSelectedThread(reasonCode: String, note: String) {
        val threadId = _state.value.selectedThread?.id ?: _state.value.selectedThreadId ?: run {
            _state.value = _state.value.copy(threadActionError = "Open a thread before reporting it.")
            return
        }
        val cleanReason = reasonCode.trim()
        if (cleanReason.isBlank()) {
            _state.value = _state.value.copy(threadActionError = "Choose a report reason.")
            return
        }

        _state.value = _state.value.copy(
            reportingThreadId = threadId,
            threadActionError = null,
            threadActionNotice = null,
        )
        when (val result = gateway.reportThread(threadId, cleanReason, note.trim())) {
            is BuboApiResult.Success -> _state.value = _state.value.copy(
                reportingThreadId = null,
                threadActionNotice = result.data.message?.takeIf { it.isNotBlank() } ?: "Report sent.",
                threadActionError = null,
            )
            is BuboApiResult.Failure -> _state.value = _state.value.copy(
                reportingThreadId = null,
                threadActionError = result.message,
            )
        }
    }

    /**
     * Checks run in order: reply id, content, then an open thread. editingReplyId marks the
     * comment being saved until reloadThreadAfterReplyMutation clears it on either outcome.
     */
    suspend fun editReply(replyId: Int, rawContent: String) {
        val content = rawContent.trim()
        if (replyId <= 0) {
            _state.value = _state.value.copy(threadActionError = "BUBO returned an invalid comment.")
            return
        }
        if (content.isBlank()) {
            _state.value = _state.value.copy(threadActionError = "Write a comment first.")
            return
        }
        val threadId = _state.value.selectedThread?.id ?: _state.value.selectedThreadId ?: run {
            _state.value = _state.value.copy(threadActionError = "Open a thread before editing a comment.")
            return
        }

        _state.value = _state.value.copy(
            editingReplyId = replyId,
            replyError = null,
            threadActionError = null,
        )
        when (val result = gateway.editReply(replyId, content)) {
            is BuboApiResult.Success -> reloadThreadAfterReplyMutation(threadId)
            is BuboApiResult.Failure -> _state.value = _state.value.copy(
                editingReplyId = null,
                threadActionError = result.message,
            )
        }
    }

    /**
     * Follows the same order as editReply without the content check, and uses deletingReplyId as
     * its busy marker.
     */
    suspend fun deleteReply(replyId: Int) {
        if (replyId <= 0) {
            _state.value = _state.value.copy(threadActionError = "BUBO returned an invalid comment.")
            return
        }
        val threadId = _state.value.selectedThread?.id ?: _state.value.selectedThreadId ?: run {
            _state.value = _state.value.copy(threadActionError = "Open a thread before deleting a comment.")
            return
        }

        _state.value = _state.value.copy(
            deletingReplyId = replyId,
            replyError = null,
            threadActionError = null,
        )
        when (val result = gateway.deleteReply(replyId)) {
            is BuboApiResult.Success -> reloadThreadAfterReplyMutation(threadId)
            is BuboApiResult.Failure -> _state.value = _state.value.copy(
                deletingReplyId = null,
                threadActionError = result.message,
            )
        }
    }

    /**
     * Unlike the other comment actions this needs no open thread, because only the reply id is
     * sent.
     */
    suspend fun reportReply(replyId: Int, reasonCode: String, note: String) {
        if (replyId <= 0) {
            _state.value = _state.value.copy(threadActionError = "BUBO returned an invalid comment.")
            return
        }
        val cleanReason = reasonCode.trim()
        if (cleanReason.isBlank()) {
            _state.value = _state.value.copy(threadActionError = "Choose a report reason.")
            return
        }

        _state.value = _state.value.copy(
            reportingReplyId = replyId,
            threadActionError = null,
            threadActionNotice = null,
        )
        when (val result = gateway.reportReply(replyId, cleanReason, note.trim())) {
            is BuboApiResult.Success -> _state.value = _state.value.copy(
                reportingReplyId = null,
                threadActionNotice = result.data.message?.takeIf { it.isNotBlank() } ?: "Report sent.",
                threadActionError = null,
            )
            is BuboApiResult.Failure -> _state.value = _state.value.copy(
                reportingReplyId = null,
                threadActionError = result.message,
            )
        }
    }

    /**
     * A loaded thread is required, not just a selected id, because the new value is the inverse of
     * its viewerIsFollowing. Example: if viewerIsFollowing is true, setThreadFollowing is called
     * with false.
     */
    suspend fun toggleSelectedThreadFollow() {
        val thread = _state.value.selectedThread
        if (thread == null || thread.id <= 0) {
            _state.value = _state.value.copy(
                followError = "Open a thread before changing follow status.",
            )
            return
        }

        val shouldFollow = !thread.viewerIsFollowing
        _state.value = _state.value.copy(
            isUpdatingFollow = true,
            followError = null,
            threadActionError = null,
        )
        // The follow state shown afterwards comes from the reloaded detail, not from the returned
        // Boolean.
        when (val result = gateway.setThreadFollowing(thread.id, shouldFollow)) {
            is BuboApiResult.Success -> reloadThreadAfterFollow(thread.id)
            is BuboApiResult.Failure -> _state.value = _state.value.copy(
                isUpdatingFollow = false,
                followError = result.message,
            )
        }
    }

    /**
     * The detail is fetched first. If that fails, the list is not reloaded and the error is shown
     * with the old thread still in place. Only a Failure result writes here, and it also clears
     * isUpdatingFollow.
     */
    private suspend fun reloadThreadAfterFollow(threadId: Int) {
        val detailResult = gateway.threadDetail(threadId)
        if (detailResult !is BuboApiResult.Success) {
            if (detailResult is BuboApiResult.Failure) {
                _state.value = _state.value.copy(
                    isUpdatingFollow = false,
                    followError = detailResult.message,
                )
            }
            return
        }

        val refreshedThreadsResult = gateway.threads(_state.value.scope)
        val threads = (refreshedThreadsResult as? BuboApiResult.Success)?.data?.threads ?: _state.value.threads
        _state.value = _state.value.copy(
            isUpdatingFollow = false,
            threads = threads,
            selectedThread = detailResult.data,
            followError = null,
        )
    }

    /**
     * replySuccessNonce increments only after the detail reload succeeds. A reply that was posted
     * but whose reload failed shows replyError and does not increment the nonce.
     */
    private suspend fun reloadThreadAfterReply(threadId: Int) {
        val detailResult = gateway.threadDetail(threadId)
        if (detailResult !is BuboApiResult.Success) {
            if (detailResult is BuboApiResult.Failure) {
                _state.value = _state.value.copy(
                    isSendingReply = false,
                    replyError = detailResult.message,
                )
            }
            return
        }
        val refreshedThreadsResult = gateway.threads(_state.value.scope)
        val threads = (refreshedThreadsResult as? BuboApiResult.Success)?.data?.threads ?: _state.value.threads
        _state.value = _state.value.copy(
            isSendingReply = false,
            threads = threads,
            selectedThread = detailResult.data,
            replyError = null,
            replySuccessNonce = _state.value.replySuccessNonce + 1,
        )
    }

    /**
     * Both editingReplyId and deletingReplyId are cleared on either outcome, since edit and delete
     * share this path.
     */
    private suspend fun reloadThreadAfterReplyMutation(threadId: Int) {
        when (val detailResult = gateway.threadDetail(threadId)) {
            is BuboApiResult.Success -> {
                val refreshedThreadsResult = gateway.threads(_state.value.scope)
                val threads = (refreshedThreadsResult as? BuboApiResult.Success)?.data?.threads ?: _state.value.threads
                _state.value = _state.value.copy(
                    editingReplyId = null,
                    deletingReplyId = null,
                    threads = threads,
                    selectedThread = detailResult.data,
                    threadActionError = null,
                )
            }

            is BuboApiResult.Failure -> _state.value = _state.value.copy(
                editingReplyId = null,
                deletingReplyId = null,
                threadActionError = detailResult.message,
            )
        }
    }

    /**
     * Returns to the list. threads, scope, the list loading and error fields and both success
     * nonces survive, because resetThreadState does not touch them.
     */
    fun clearSelectedThread() {
        _state.value = resetThreadState(selectedThreadId = null, isLoadingDetail = false, isCreatingThread = false)
    }

    /** The full per-thread reset: every busy flag, id and message of a thread action is cleared. */
    private fun resetThreadState(selectedThreadId: Int?, isLoadingDetail: Boolean, isCreatingThread: Boolean) =
        _state.value.copy(
            selectedThreadId = selectedThreadId,
            selectedThread = null,
            isLoadingDetail = isLoadingDetail,
            isCreatingThread = isCreatingThread,
            isSubmittingThread = false,
            isUploadingThreadAttachment = false,
            isUpdatingFollow = false,
            isSendingReply = false,
            isDeletingThread = false,
            editingReplyId = null,
            deletingReplyId = null,
            reportingThreadId = null,
            reportingReplyId = null,
            detailError = null,
            createThreadError = null,
            selectedThreadAttachment = null,
            threadAttachmentError = null,
            followError = null,
            replyError = null,
            threadActionError = null,
            threadActionNotice = null,
            threadNotificationsMarkedRead = 0,
        )
}
