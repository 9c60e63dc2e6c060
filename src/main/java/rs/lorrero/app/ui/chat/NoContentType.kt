/*
 * A single stateless function that gives every item a null content type.
 */
package rs.lorrero.app.ui.chat

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
