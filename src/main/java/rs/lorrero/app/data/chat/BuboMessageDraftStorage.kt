/*
 * Cleans the draft map before it is stored: {0 to "a", 4 to " ", 7 to "b"} keeps only 7 to "b".
 */
package rs.lorrero.app.data.chat

/**
 * Drafts longer than this keep only their first 5,000 characters.
 */
internal const val MAX_MESSAGE_DRAFT_LENGTH = 5_000

/**
 * Drops non-positive ids and blank drafts, and cuts longer drafts to their first 5,000 characters.
 */
internal fun Map<Int, String>.filterDraftsForStorage(): Map<Int, String> =
    filterKeys { it > 0 }
        .filterValues { it.isNotBlank() }
        .mapValues { (_, draft) -> draft.take(MAX_MESSAGE_DRAFT_LENGTH) }
