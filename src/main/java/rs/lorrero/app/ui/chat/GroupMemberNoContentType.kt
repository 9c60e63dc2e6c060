/*
 * Content type function that returns null for every item, whatever it is given.
 */
package rs.lorrero.app.ui.chat

object GroupMemberNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
