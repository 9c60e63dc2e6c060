/*
 * A content-type function that ignores its argument and always returns null.
 */
package rs.lorrero.app.ui.chat

internal object ConversationSearchAndFiltersNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
