/*
 * Names the filters that filterBuboThreads and buboThreadFilterCounts apply to a thread list.
 */
package rs.lorrero.app.data.threads

enum class BuboThreadListFilter {
    All,
    Unread,
    Following,
    Images,
}
