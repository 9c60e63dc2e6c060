/*
 * Exercises the pure list helpers directly, with no Android runtime. It covers conversation
 * filters with per-filter counts, message search, message metadata with receipt labels, and thread
 * filters with counts. Each test builds a small fixed list and checks ids, indices or counts. The
 * flags on the fixtures therefore decide every expected value.
 */
package rs.lorrero.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import rs.lorrero.app.data.chat.BuboConversationListFilter
import rs.lorrero.app.data.chat.buboConversationFilterCounts
import rs.lorrero.app.data.chat.buboMessageMetadata
import rs.lorrero.app.data.chat.buboMessageReceiptLabel
import rs.lorrero.app.data.chat.filterBuboConversations
import rs.lorrero.app.data.chat.searchBuboMessages
import rs.lorrero.app.data.network.BuboConversation
import rs.lorrero.app.data.network.BuboMessage
import rs.lorrero.app.data.network.BuboThreadListItem
import rs.lorrero.app.data.threads.BuboThreadListFilter
import rs.lorrero.app.data.threads.buboThreadFilterCounts
import rs.lorrero.app.data.threads.filterBuboThreads

/** Search, filter and label rules that the Chats, conversation and Threads screens rest on. */
class BuboListRulesTest {
    /**
     * Conversation 1 has unread messages and an other user, 2 is a group with a negative unread
     * count, and 3 is plain. The expectations below show that the negative count keeps 2 out of
     * Unread.
     */
    private val conversations = listOf(
        BuboConversation(id = 1, name = "Ana", preview = "See you", unreadCount = 2, otherUsername = "ana"),
        BuboConversation(id = 2, name = "Team", preview = "Lunch?", isGroup = true, unreadCount = -3),
        BuboConversation(id = 3, name = "Bojan", preview = "ok"),
    )

    @Test
    fun conversationFiltersCountsAndDraftSearch() {
        // Runs every filter with an empty query and conversation 3 pinned, keyed by filter, so
        // each assertion below reads one entry.
        val byFilter = BuboConversationListFilter.entries.associateWith {
            filterBuboConversations(conversations, "", it, pinnedConversationIds = listOf(3)).map { c -> c.id }
        }
        assertEquals(listOf(1), byFilter[BuboConversationListFilter.Unread])
        assertEquals(listOf(3), byFilter[BuboConversationListFilter.Pinned])
        assertEquals(listOf(2), byFilter[BuboConversationListFilter.Groups])
        // Direct holds every conversation that is not a group, pinned or not, which gives 1 and 3.
        assertEquals(listOf(1, 3), byFilter[BuboConversationListFilter.Direct])
        // A draft is searchable; the query is trimmed and matched regardless of case.
        val drafts = mapOf(2 to "bring SNACKS")
        // Only conversation 2's draft contains "snacks", and neither its name nor its preview
        // does, so the match can only come from the drafts map.
        assertEquals(listOf(2), filterBuboConversations(conversations, " snacks ", BuboConversationListFilter.All, emptyList(), drafts).map { it.id })
        // Worked count for query "o": conversation 1 matches through its preview "See you" and 3
        // through "Bojan" and "ok". "Team", "Lunch?" and the draft "bring SNACKS" have no "o".
        // That gives All 2, Unread 1 (only 1), Pinned 1 (only 3), Groups 0 and Direct 2.
        val counts = buboConversationFilterCounts(conversations, "o", listOf(3), drafts)
        assertEquals(mapOf(BuboConversationListFilter.All to 2, BuboConversationListFilter.Unread to 1, BuboConversationListFilter.Pinned to 1, BuboConversationListFilter.Groups to 0, BuboConversationListFilter.Direct to 2), counts)
    }

    @Test
    fun messageSearchMatchesDeletedLabelAndReplies() {
        val messages = listOf(
            BuboMessage(id = 10, username = "ana", message = "secret plan", deleted = true),
            BuboMessage(id = 11, username = "bojan", message = "hello"),
            BuboMessage(id = 12, username = "ana", message = "re", replyTo = rs.lorrero.app.data.network.BuboMessageReply(id = 11, username = "bojan", message = "HELLO")),
        )
        // The original text of a deleted message is not searchable.
        assertEquals(emptyList<Any>(), searchBuboMessages(messages, "secret"))
        // A deleted message is found instead through its deleted label.
        assertEquals(listOf(10), searchBuboMessages(messages, "deleted").map { it.messageId })
        // Message 11 matches on its own text and message 12 on its quoted reply in a different
        // case. The index is the position in the input list, so 1 and 2.
        assertEquals(listOf(11 to 1, 12 to 2), searchBuboMessages(messages, "hello").map { it.messageId to it.messageIndex })
        // A blank query yields no results instead of every message.
        assertEquals(emptyList<Any>(), searchBuboMessages(messages, "  "))
    }

    @Test
    fun messageMetadataAndReceipts() {
        // Only the time part of a date-time stamp is kept, and the receipt status is trimmed and
        // matched regardless of case, so " SEEN " becomes the label Seen.
        val own = buboMessageMetadata(BuboMessage(timestamp = "2025-01-31 14:05", edited = true, receiptStatus = " SEEN "), isOwnMessage = true)
        assertEquals("14:05", own.timestamp)
        assertEquals("edited", own.edited)
        assertEquals("Seen", own.receipt?.label)
        // For a message that is not the user's own and is deleted, a timestamp that is not a
        // date-time is passed through unchanged, and neither an edited marker nor a receipt is
        // given.
        val other = buboMessageMetadata(BuboMessage(timestamp = "yesterday", edited = true, deleted = true, receiptStatus = "read"), isOwnMessage = false)
        assertEquals("yesterday", other.timestamp)
        assertNull(other.edited)
        assertNull(other.receipt)
        assertEquals("Delivered", buboMessageReceiptLabel("delivered"))
        // A status without a known label maps to null.
        assertNull(buboMessageReceiptLabel("queued"))
    }

    @Test
    fun threadFiltersAndCounts() {
        // Thread 1 is followed, thread 2 has an attachment and mentions android only in its
        // summary, and thread 3 matches neither query.
        val threads = listOf(
            BuboThreadListItem(id = 1, title = "Android", creatorUsername = "lena", viewerIsFollowing = true),
            BuboThreadListItem(id = 2, title = "Photos", summary = "android shots", hasAttachment = true),
            BuboThreadListItem(id = 3, title = "Other"),
        )
        // The query matches 1 by title and 2 by summary regardless of case, and Images keeps only
        // 2, the one with an attachment.
        assertEquals(listOf(2), filterBuboThreads(threads, "ANDROID", BuboThreadListFilter.Images, emptySet()).map { it.id })
        // The id set marks which threads count as unread, and Unread keeps only those.
        assertEquals(listOf(3), filterBuboThreads(threads, "", BuboThreadListFilter.Unread, setOf(3)).map { it.id })
        // The query leaves threads 1 and 2 (All 2). Of those, only 1 is in the set (Unread 1) and
        // followed (Following 1), and only 2 has an attachment (Images 1).
        val counts = buboThreadFilterCounts(threads, "android", setOf(1, 3))
        assertEquals(mapOf(BuboThreadListFilter.All to 2, BuboThreadListFilter.Unread to 1, BuboThreadListFilter.Following to 1, BuboThreadListFilter.Images to 1), counts)
    }
}
