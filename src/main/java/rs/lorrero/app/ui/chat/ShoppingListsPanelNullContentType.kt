/*
 * Content type function returning null for every item, whatever its value.
 */
package rs.lorrero.app.ui.chat

internal object ShoppingListsPanelNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
