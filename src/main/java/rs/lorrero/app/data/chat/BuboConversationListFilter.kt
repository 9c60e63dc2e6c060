/*
 * Lists the conversation list filters, each with its display label.
 */
package rs.lorrero.app.data.chat

enum class BuboConversationListFilter(val label: String) {
    All("All"),
    Unread("Unread"),
    Pinned("Pinned"),
    Groups("Groups"),
    Direct("Direct"),
}
