/*
 * Declares paired load and save calls for chat state kept on the device. This state covers pinned
 * ids, archived and cached conversations, cached messages per conversation, pending sends and
 * drafts keyed by conversation id. Each save takes a full list or map in the same shape its
 * matching load returns.
 */
package rs.lorrero.app.data.chat

import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboMessage

interface BuboConversationLocalStore {
    fun loadPinnedConversationIds(): List<Int>
    fun loadArchivedConversations(): List<BuboConversation>
    fun loadCachedConversations(): List<BuboConversation>
    fun loadCachedMessages(conversationId: Int): List<BuboMessage>
    fun loadPendingSends(): List<BuboPendingSend>
    fun loadMessageDrafts(): Map<Int, String>
    fun savePinnedConversationIds(ids: List<Int>)
    fun saveArchivedConversations(conversations: List<BuboConversation>)
    fun saveCachedConversations(conversations: List<BuboConversation>)
    fun saveCachedMessages(conversationId: Int, messages: List<BuboMessage>)
    fun savePendingSends(pendingSends: List<BuboPendingSend>)
    fun saveMessageDrafts(drafts: Map<Int, String>)
}
