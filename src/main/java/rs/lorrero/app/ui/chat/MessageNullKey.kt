package rs.lorrero.app.ui.chat

// Default content type: every item maps to null
internal object MessageNullKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type lets this return only null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
