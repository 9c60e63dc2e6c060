/*
 * Declares the suspending calls the chat layer needs from a server. These cover conversation
 * lists, private chats and blocking, user profiles and search, messages with replies, attachments,
 * reactions and reports, group creation and membership, and shopping lists with their items. Each
 * call returns a BuboApiResult, so callers read that wrapper to tell a payload from a failure.
 * Attachments take two steps: uploadAttachment turns a BuboPendingAttachment into a
 * BuboUploadedAttachment, and only that result can be passed to sendMessage.
 */
package rs.lorrero.app.data.chat

import rs.lorrero.app.data.network.BuboApiResult
import rs.lorrero.app.data.network.BuboBlockedPrivateChatUser
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboDownloadedAttachment
import rs.lorrero.app.data.network.BuboMessage
import rs.lorrero.app.data.network.BuboPrivateChatBlockResult
import rs.lorrero.app.data.network.BuboPublicUserProfile
import rs.lorrero.app.data.network.BuboReportResult
import rs.lorrero.app.data.network.BuboSearchUser
import rs.lorrero.app.data.network.BuboShoppingList
import rs.lorrero.app.data.network.BuboShoppingListItem
import rs.lorrero.app.data.network.BuboUploadedAttachment

interface BuboChatGateway {
    suspend fun conversations(): BuboApiResult<List<BuboConversation>>
    suspend fun blockedPrivateChatUsers(): BuboApiResult<List<BuboBlockedPrivateChatUser>>
    suspend fun openPrivateChat(username: String): BuboApiResult<Int>
    /**
     * One call covers both directions, chosen by shouldBlock, and the result reports the outcome.
     */
    suspend fun setPrivateChatBlocked(
        username: String,
        shouldBlock: Boolean,
    ): BuboApiResult<BuboPrivateChatBlockResult>
    suspend fun userProfile(username: String): BuboApiResult<BuboPublicUserProfile>
    suspend fun messages(conversationId: Int): BuboApiResult<List<BuboMessage>>
    suspend fun searchUsers(query: String): BuboApiResult<List<BuboSearchUser>>
    suspend fun shoppingLists(conversationId: Int): BuboApiResult<List<BuboShoppingList>>
    /**
     * Shopping lists are created under a conversation id, but renamed and deleted by their own
     * list id.
     */
    suspend fun createShoppingList(
        conversationId: Int,
        name: String,
    ): BuboApiResult<Unit>
    suspend fun renameShoppingList(
        shoppingListId: Int,
        name: String,
    ): BuboApiResult<Unit>
    suspend fun deleteShoppingList(shoppingListId: Int): BuboApiResult<Unit>
    suspend fun createGroupConversation(
        name: String,
        memberIds: List<Int>,
    ): BuboApiResult<BuboConversation>
    suspend fun conversationMembers(conversationId: Int): BuboApiResult<List<BuboSearchUser>>
    /**
     * Returns a member list of the same type as conversationMembers, so the result can replace a
     * shown member list.
     */
    suspend fun addConversationMembers(
        conversationId: Int,
        memberIds: List<Int>,
    ): BuboApiResult<List<BuboSearchUser>>
    suspend fun hideConversation(conversationId: Int): BuboApiResult<Unit>
    /**
     * Attachment and reply target default to null, so a plain text message needs only the
     * conversation id and text.
     */
    suspend fun sendMessage(
        conversationId: Int,
        message: String,
        attachment: BuboUploadedAttachment? = null,
        replyToMessageId: Int? = null,
    ): BuboApiResult<Int>
    suspend fun editMessage(
        messageId: Int,
        message: String,
    ): BuboApiResult<Unit>
    suspend fun deleteMessage(messageId: Int): BuboApiResult<Unit>
    /**
     * Must finish before sendMessage when a file is attached, because sendMessage takes the
     * uploaded result, not the pending attachment.
     */
    suspend fun uploadAttachment(
        conversationId: Int,
        attachment: BuboPendingAttachment,
    ): BuboApiResult<BuboUploadedAttachment>
    suspend fun downloadAttachment(messageId: Int): BuboApiResult<BuboDownloadedAttachment>
    suspend fun reactToMessage(
        messageId: Int,
        emoji: String,
    ): BuboApiResult<Unit>
    suspend fun reportMessage(
        messageId: Int,
        reasonCode: String,
        note: String,
    ): BuboApiResult<BuboReportResult>
    suspend fun addShoppingListItem(
        shoppingListId: Int,
        text: String,
    ): BuboApiResult<Unit>
    /**
     * Takes the whole item plus the new purchased flag, instead of only an item id.
     */
    suspend fun updateShoppingListItem(
        item: BuboShoppingListItem,
        isPurchased: Boolean,
    ): BuboApiResult<Unit>
    suspend fun deleteShoppingListItem(itemId: Int): BuboApiResult<Unit>
}
