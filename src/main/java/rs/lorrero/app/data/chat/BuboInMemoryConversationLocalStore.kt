/*
 * Keeps conversation data only in memory: each collection sits in a private var that a save call
 * replaces wholesale and a load call returns. Nothing is written anywhere else, so state lasts
 * only as long as this instance. Cached conversations and pending sends are deduplicated as they
 * are saved, and drafts pass through filterDraftsForStorage both on save and on load.
 */
package rs.lorrero.app.data.chat

import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboMessage

class BuboInMemoryConversationLocalStore(
    private var pinnedConversationIds: List<Int> = emptyList(),
    private var archivedConversations: List<BuboConversation> = emptyList(),
    private var cachedConversations: List<BuboConversation> = emptyList(),
    private var cachedMessagesByConversationId: Map<Int, List<BuboMessage>> = emptyMap(),
    private var pendingSends: List<BuboPendingSend> = emptyList(),
    private var messageDrafts: Map<Int, String> = emptyMap(),
) : BuboConversationLocalStore {
    override fun loadPinnedConversationIds(): List<Int> = pinnedConversationIds

    override fun savePinnedConversationIds(ids: List<Int>) {
        pinnedConversationIds = ids
    }

    override fun loadArchivedConversations(): List<BuboConversation> = archivedConversations

    override fun saveArchivedConversations(conversations: List<BuboConversation>) {
        archivedConversations = conversations
    }

    override fun loadCachedConversations(): List<BuboConversation> = cachedConversations

    override fun saveCachedConversations(conversations: List<BuboConversation>) {
        // distinctBy keeps the first conversation seen for each id, so ids [5, 7, 5] are stored as
        // [5, 7].
        cachedConversations = conversations.distinctBy { it.id }
    }

    override fun loadCachedMessages(conversationId: Int): List<BuboMessage> =
        cachedMessagesByConversationId[conversationId].orEmpty()

    override fun saveCachedMessages(
        conversationId: Int,
        messages: List<BuboMessage>,
    ) {
        // Builds a new map with only this conversation's entry replaced, so other conversations'
        // messages stay as they were.
        cachedMessagesByConversationId = cachedMessagesByConversationId + (conversationId to messages)
    }

    override fun loadPendingSends(): List<BuboPendingSend> = pendingSends

    override fun savePendingSends(pendingSends: List<BuboPendingSend>) {
        // Entries sharing a localId collapse to the first occurrence, keeping the rest in order.
        this.pendingSends = pendingSends.distinctBy { it.localId }
    }

    override fun loadMessageDrafts(): Map<Int, String> =
        messageDrafts.filterDraftsForStorage()

    override fun saveMessageDrafts(drafts: Map<Int, String>) {
        messageDrafts = drafts.filterDraftsForStorage()
    }

}
