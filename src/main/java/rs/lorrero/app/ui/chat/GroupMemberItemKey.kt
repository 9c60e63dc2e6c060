/*
 * Turns a per-user key function into an index-based lazy list key by finding the member at that
 * index in items.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.network.BuboSearchUser

class GroupMemberItemKey(
    private val key: (BuboSearchUser) -> Any,
    private val items: List<BuboSearchUser>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
