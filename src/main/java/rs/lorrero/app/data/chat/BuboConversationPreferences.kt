/*
 * Persists conversation state in one private SharedPreferences file as Gson JSON. The state is
 * pinned ids, archived and cached conversations, per-conversation message caches, pending sends
 * and message drafts. Each save deduplicates or trims its input before writing. Each load turns a
 * missing key or unparsable JSON into an empty result, so callers never see a parse error. Pending
 * sends and drafts remove their key when there is nothing to store, and a later load then returns
 * empty through the missing-key path.
 */
package rs.lorrero.app.data.chat

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboMessage

/**
 * Gson and SharedPreferences can be injected, and the defaults use the application context so no
 * Activity is held.
 */
class BuboConversationPreferences(
    context: Context,
    private val gson: Gson = Gson(),
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )
) : BuboConversationLocalStore {

    override fun loadPinnedConversationIds(): List<Int> {
        // runCatching also covers malformed JSON, or JSON that parses to null, returning an empty
        // list instead of throwing.
        val raw = preferences.getString(KEY_PINNED_IDS, null) ?: return emptyList()
        return runCatching {
            gson.fromJson(raw, IntArray::class.java).toList()
        }.getOrDefault(emptyList())
    }

    override fun savePinnedConversationIds(ids: List<Int>) {
        // Duplicate ids are dropped, keeping first-occurrence order. apply() commits the write
        // asynchronously.
        preferences
            .edit()
            .putString(KEY_PINNED_IDS, gson.toJson(ids.distinct()))
            .apply()
    }

    override fun loadArchivedConversations(): List<BuboConversation> {
        val raw = preferences.getString(KEY_ARCHIVED_CONVERSATIONS, null) ?: return emptyList()
        return runCatching {
            gson.fromJson(raw, Array<BuboConversation>::class.java).toList()
        }.getOrDefault(emptyList())
    }

    override fun saveArchivedConversations(conversations: List<BuboConversation>) {
        // Only the first conversation per id is kept.
        preferences
            .edit()
            .putString(KEY_ARCHIVED_CONVERSATIONS, gson.toJson(conversations.distinctBy { it.id }))
            .apply()
    }

    override fun loadCachedConversations(): List<BuboConversation> {
        val raw = preferences.getString(KEY_CACHED_CONVERSATIONS, null) ?: return emptyList()
        return runCatching {
            gson.fromJson(raw, Array<BuboConversation>::class.java).toList()
        }.getOrDefault(emptyList())
    }

    override fun saveCachedConversations(conversations: List<BuboConversation>) {
        preferences
            .edit()
            .putString(KEY_CACHED_CONVERSATIONS, gson.toJson(conversations.distinctBy { it.id }))
            .apply()
    }

    override fun loadCachedMessages(conversationId: Int): List<BuboMessage> {
        // A non-positive id is treated as having no cache, and the save side skips it the same
        // way.
        if (conversationId <= 0) return emptyList()
        val raw = preferences.getString(cachedMessagesKey(conversationId), null) ?: return emptyList()
        return runCatching {
            gson.fromJson(raw, Array<BuboMessage>::class.java).toList()
        }.getOrDefault(emptyList())
    }

    override fun saveCachedMessages(conversationId: Int, messages: List<BuboMessage>) {
        // An id of zero or below writes nothing.
        if (conversationId <= 0) return

        preferences
            .edit()
            .putString(
                cachedMessagesKey(conversationId),
                gson.toJson(messages.takeLast(MAX_CACHED_MESSAGES_PER_CONVERSATION))
            )
            .apply()
    }

    override fun loadPendingSends(): List<BuboPendingSend> {
        val raw = preferences.getString(KEY_PENDING_SENDS, null) ?: return emptyList()
        return runCatching {
            gson.fromJson(raw, Array<BuboPendingSend>::class.java).toList()
                // Restored sends are marked failed and their attachment is cleared.
                .map { send ->
                    send.copy(
                        attachment = null,
                        status = BuboPendingSendStatus.Failed
                    )
                }
                .filter { send -> send.conversationId > 0 && send.localId < 0L }
                .distinctBy { it.localId }
        }.getOrDefault(emptyList())
    }

    override fun savePendingSends(pendingSends: List<BuboPendingSend>) {
        // Deduplication runs before the cap, so 45 unique sends keep the last 40 and drop the
        // first 5.
        val cleanPendingSends = pendingSends
            .distinctBy { it.localId }
            .takeLast(MAX_PENDING_SENDS)

        preferences.edit().apply {
            // Removing the key, rather than writing "[]", makes the next load return empty without
            // parsing.
            if (cleanPendingSends.isEmpty()) {
                remove(KEY_PENDING_SENDS)
            } else {
                putString(KEY_PENDING_SENDS, gson.toJson(cleanPendingSends))
            }
            apply()
        }
    }

    override fun loadMessageDrafts(): Map<Int, String> {
        val raw = preferences.getString(KEY_MESSAGE_DRAFTS, null) ?: return emptyMap()
        return runCatching {
            // If two drafts share a conversation id, associate keeps the later one.
            gson.fromJson(raw, Array<BuboMessageDraft>::class.java)
                .associate { draft -> draft.conversationId to draft.text }
                .filterDraftsForStorage()
        }.getOrDefault(emptyMap())
    }

    override fun saveMessageDrafts(drafts: Map<Int, String>) {
        // Drafts are ordered by conversation id, so the cap keeps the 80 highest ids rather than
        // the newest drafts: ids 1 to 100 keep 21 to 100. Each text is then truncated to
        // MAX_MESSAGE_DRAFT_LENGTH.
        val cleanDrafts = drafts.filterDraftsForStorage()
            .entries
            .sortedBy { it.key }
            .takeLast(MAX_MESSAGE_DRAFTS)
            .map { (conversationId, text) ->
                BuboMessageDraft(
                    conversationId = conversationId,
                    text = text.take(MAX_MESSAGE_DRAFT_LENGTH)
                )
            }

        preferences.edit().apply {
            if (cleanDrafts.isEmpty()) {
                remove(KEY_MESSAGE_DRAFTS)
            } else {
                putString(KEY_MESSAGE_DRAFTS, gson.toJson(cleanDrafts))
            }
            apply()
        }
    }

    private fun cachedMessagesKey(conversationId: Int): String {
        // Conversation 7 maps to "cached_messages_7", one key per conversation.
        return KEY_CACHED_MESSAGES_PREFIX + conversationId
    }

    private companion object {
        const val PREFERENCES_NAME = "bubo_conversation_local_store"

        const val KEY_PINNED_IDS = "pinned_conversation_ids"
        const val KEY_ARCHIVED_CONVERSATIONS = "archived_conversations"
        const val KEY_CACHED_CONVERSATIONS = "cached_conversations"
        const val KEY_PENDING_SENDS = "pending_sends"
        const val KEY_MESSAGE_DRAFTS = "message_drafts"
        const val KEY_CACHED_MESSAGES_PREFIX = "cached_messages_"

        /**
         * Caps applied on save: 120 messages per conversation, 40 pending sends and 80 drafts.
         */
        const val MAX_CACHED_MESSAGES_PER_CONVERSATION = 120
        const val MAX_PENDING_SENDS = 40
        const val MAX_MESSAGE_DRAFTS = 80
    }
}
