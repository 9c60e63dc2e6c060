/*
 * Turns a per-user content type function into an index-based one by finding the member at that
 * index in items.
 */
package rs.lorrero.app.ui.chat

import rs.lorrero.app.data.network.BuboSearchUser

class GroupMemberItemType(
    private val contentType: (BuboSearchUser) -> Any?,
    private val items: List<BuboSearchUser>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
