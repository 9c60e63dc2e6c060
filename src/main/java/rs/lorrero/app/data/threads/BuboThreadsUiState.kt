/*
 * Holds a threads screen's state as one immutable data class: the thread list and scope, the
 * selected thread, busy flags for each operation, separate error and notice strings, and two nonce
 * counters. The defaults describe an idle, available screen with nothing selected and no errors.
 */
package rs.lorrero.app.data.threads

import rs.lorrero.app.data.network.BuboThread
import rs.lorrero.app.data.network.BuboThreadListItem

/**
 * Every property is a val with a default, so a new state comes from copy(). Data-class equality
 * covers all properties, so changing only a nonce or count still gives an unequal state.
 * selectedThreadId and selectedThread are independent nullable fields, so an id can be set while
 * the detail is still null.
 */
data class BuboThreadsUiState(
    val threads: List<BuboThreadListItem> = emptyList(),
    val scope: BuboThreadScope = BuboThreadScope.All,
    val isThreadsAvailable: Boolean = true,
    val setupHint: String? = null,
    val selectedThreadId: Int? = null,
    val selectedThread: BuboThread? = null,
    val isLoadingThreads: Boolean = false,
    val isLoadingDetail: Boolean = false,
    val isCreatingThread: Boolean = false,
    val isSubmittingThread: Boolean = false,
    val isUploadingThreadAttachment: Boolean = false,
    val isUpdatingFollow: Boolean = false,
    val isSendingReply: Boolean = false,
    val isDeletingThread: Boolean = false,
    val editingReplyId: Int? = null,
    val deletingReplyId: Int? = null,
    val reportingThreadId: Int? = null,
    val reportingReplyId: Int? = null,
    val threadsError: String? = null,
    val threadsRefreshError: String? = null,
    val detailError: String? = null,
    val createThreadError: String? = null,
    val createThreadSuccessNonce: Int = 0,
    val selectedThreadAttachment: BuboThreadPendingAttachment? = null,
    val threadAttachmentError: String? = null,
    val followError: String? = null,
    val replyError: String? = null,
    val threadActionError: String? = null,
    val threadActionNotice: String? = null,
    val threadNotificationsMarkedRead: Int = 0,
    val replySuccessNonce: Int = 0,
)
