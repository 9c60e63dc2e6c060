/*
 * Declares the suspend network operations that BuboThreadsController relies on. Each returns a
 * BuboApiResult, so the controller branches on Success or Failure.
 */
package rs.lorrero.app.data.threads

import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboCreatedThread
import rs.lorrero.app.data.network.BuboReportResult
import rs.lorrero.app.data.network.BuboThread
import rs.lorrero.app.data.network.BuboUploadedAttachment

interface BuboThreadsGateway {
    /**
     * The returned page carries the scope that was actually served, which the controller stores in
     * place of the requested one.
     */
    suspend fun threads(scope: BuboThreadScope): BuboApiResult<BuboThreadsPage>

    /**
     * The returned thread's notificationsMarkedRead tells the controller whether opening it
     * changed unread counts.
     */
    suspend fun threadDetail(threadId: Int): BuboApiResult<BuboThread>

    suspend fun uploadThreadAttachment(
        attachment: BuboThreadPendingAttachment,
    ): BuboApiResult<BuboUploadedAttachment>

    /**
     * The controller passes only an upload result with a non-blank storedFilename, or null for a
     * thread with no attachment.
     */
    suspend fun createThread(
        title: String,
        body: String,
        attachment: BuboUploadedAttachment? = null,
    ): BuboApiResult<BuboCreatedThread>

    suspend fun createReply(threadId: Int, content: String): BuboApiResult<Int>

    suspend fun editReply(replyId: Int, content: String): BuboApiResult<Unit>

    suspend fun deleteReply(replyId: Int): BuboApiResult<Unit>

    suspend fun deleteThread(threadId: Int): BuboApiResult<Unit>

    suspend fun reportThread(
        threadId: Int,
        reasonCode: String,
        note: String,
    ): BuboApiResult<BuboReportResult>

    suspend fun reportReply(
        replyId: Int,
        reasonCode: String,
        note: String,
    ): BuboApiResult<BuboReportResult>

    /**
     * shouldFollow is the value to set, not a toggle; the controller computes it from the thread's
     * current viewerIsFollowing.
     */
    suspend fun setThreadFollowing(threadId: Int, shouldFollow: Boolean): BuboApiResult<Boolean>
}
